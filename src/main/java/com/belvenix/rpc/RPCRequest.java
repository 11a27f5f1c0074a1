package com.belvenix.rpc;

import com.belvenix.servlet.RequestContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A request of a client transaction that is not a DataSource operation.  Its data is whatever
 * the client sent; a DMI call (data holding is_ISC_RPC_DMI, with appID, className, methodName
 * and arguments) is executed through RPCDMI.
 */
public class RPCRequest {

    /**
     * The RPCManager whose queue holds this request.
     */
    public RPCManager rpc;

    private Object data;
    private RequestContext context;

    public RPCRequest(Object data, RequestContext context) {
        this.data = data;
        this.context = context;
    }

    public Object getData() {
        return data;
    }

    private Object getDataProperty(String name) {
        return data instanceof Map ? ((Map) data).get(name) : null;
    }

    /**
     * The application whose rpcBindings list the called server object.
     */
    public String getAppID() {
        Object appID = getDataProperty("appID");
        return appID == null ? null : appID.toString();
    }

    /**
     * The ID or class name of the called server object.
     */
    public String getServerObjectID() {
        Object id = getDataProperty("className");
        if (id == null) id = getDataProperty("serverObjectID");
        return id == null ? null : id.toString();
    }

    public String getMethodName() {
        Object methodName = getDataProperty("methodName");
        return methodName == null ? null : methodName.toString();
    }

    /**
     * The arguments of the called method, in order (empty when none were sent).
     */
    public List getMethodArguments() {
        Object args = getDataProperty("arguments");
        if (args == null) args = getDataProperty("args");
        if (args == null) return new ArrayList();
        if (args instanceof List) return (List) args;
        List list = new ArrayList();
        if (args instanceof Object[]) {
            Object[] array = (Object[]) args;
            for (int i = 0; i < array.length; i++) list.add(array[i]);
        } else {
            list.add(args);
        }
        return list;
    }

    /**
     * Runs the request: a DMI call goes to RPCDMI; any other request has no server-side handler.
     */
    public RPCResponse execute() throws Exception {
        if (data instanceof Map && RPCDMI.isDMIRequest(this)) {
            return RPCDMI.execute(this, rpc, context);
        }
        throw new Exception("RPCRequest has no server-side handler: it is not a DMI call"
                + " (its data carries no is_ISC_RPC_DMI)");
    }
}
