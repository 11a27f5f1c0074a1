package com.belvenix.rpc;

/**
 * The response to a (non-DataSource) RPCRequest: a status and arbitrary data.  A negative
 * status marks a failure; the data then usually holds the error message.
 */
public class RPCResponse {

    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAILURE = -1;

    private Object data;
    private int status = STATUS_SUCCESS;

    /**
     * An empty, successful response.
     */
    public RPCResponse() {
    }

    /**
     * A successful response carrying the given data.
     */
    public RPCResponse(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String toString() {
        return "RPCResponse[status=" + status + ", data=" + data + "]";
    }
}
