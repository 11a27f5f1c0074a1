/*
 * Runs a sample record through JSTranslater in three output modes: default JavaScript, JavaScript
 * with omitNullMapValues, and strict JSON. It also parses that output back and reads client-style
 * text. record() builds the shared data: a string with a quote and a closing script tag, a null
 * value, a reserved-word key, and a list holding a nested map with a Date and an ISCDate. The last
 * test checks that a cycle between beans is cut rather than followed.
 */
package com.belvenix.js;

import com.belvenix.util.ISCDate;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * JSTranslater both ways: the JavaScript of responses and definitions, strict JSON, and the
 * JavaScript/JSON text that clients send.
 */
public class JSTranslaterTest {

    static Map<String, Object> record() {
        Map<String, Object> inner = new LinkedHashMap<String, Object>();
        // 86400000 ms is one day after the epoch, so strict mode writes it as
        // 1970-01-02T00:00:00.000Z.
        inner.put("when", new Date(86400000L));
        // Date.UTC takes the year minus 1900 and a zero-based month. parseServerDate keeps the
        // zero-based month, while strict JSON writes the calendar month, one higher.
        inner.put("day", new ISCDate(Date.UTC(124, 4, 2, 12, 0, 0)));
        Map<String, Object> record = new LinkedHashMap<String, Object>();
        // The quote is escaped, and the slash is written as \/ so that the text cannot close an
        // enclosing script element.
        record.put("name", "a\"b</script>");
        record.put("none", null);
        // class is a reserved word in JavaScript, which is why it is the one key quoted in the
        // default output.
        record.put("class", 1.5);
        record.put("list", Arrays.asList(1, inner, null));
        return record;
    }

    @Test
    public void writesJavaScriptAndStrictJSON() throws Exception {
        assertEquals("{name:\"a\\\"b<\\/script>\",none:null,\"class\":1.5,list:[1,{when:new Date(86400000),"
            + "day:Date.parseServerDate(2024,4,2)},null]}", JSTranslater.instance().toJS(record()));
        assertEquals("{name:\"a\\\"b<\\/script>\",\"class\":1.5,list:[1,{when:new Date(86400000),"
            + "day:Date.parseServerDate(2024,4,2)},null]}", JSTranslater.instance().omitNullMapValues(true).toJS(record()));
        assertEquals("{\"name\":\"a\\\"b<\\/script>\",\"none\":null,\"class\":1.5,\"list\":[1,{\"when\":\"1970-01-02T00:00:00.000Z\","
            + "\"day\":\"2024-05-02\"},null]}", JSTranslater.strict().toJS(record()));
        // definitions parsed from XML are created on the client
        Map<String, Object> ds = new LinkedHashMap<String, Object>();
        ds.put(JSTranslater.AUTO_CONSTRUCT, "DataSource");
        ds.put("ID", "x");
        // With the AUTO_CONSTRUCT key, default mode writes a create statement, while strict mode
        // keeps the key as an ordinary __autoConstruct property.
        assertEquals("isc.DataSource.create({ID:\"x\"});\n", JSTranslater.instance().toJS(ds));
        assertEquals("{\"__autoConstruct\":\"DataSource\",\"ID\":\"x\"}", JSTranslater.strict().toJS(ds));
    }

    @Test
    public void readsWhatItWritesAndWhatClientsSend() throws Exception {
        Map<String, Object> back = (Map<String, Object>) JSTranslater.instance().fromJS(JSTranslater.instance().toJS(record()));
        assertEquals("a\"b</script>", back.get("name"));
        // The null value comes back as a key that is present, unlike the output with
        // omitNullMapValues.
        assertTrue(back.containsKey("none") && back.get("none") == null);
        List<Object> list = (List<Object>) back.get("list");
        assertEquals(Arrays.asList(1, null), Arrays.asList(list.get(0), list.get(2)));
        Map<String, Object> inner = (Map<String, Object>) list.get(1);
        assertEquals(new Date(86400000L), inner.get("when"));
        assertTrue(inner.get("day") instanceof ISCDate);

        // Client text may contain a comment, single quotes, a trailing comma, undefined,
        // exponents, constructors and a numeric key. undefined reads as null, -3e2 reads as
        // -300.0, and the create call reads as a map with __autoConstruct.
        Object js = JSTranslater.instance().fromJS("/* c */ ({a:'x', \"b\":[1, 2.5, -3e2, true, undefined,],"
            + " c:{d:new Date(1000), e:isc.DataSource.create({ID:\"y\"})}, 5000000000:null});");
        assertEquals("{a=x, b=[1, 2.5, -300.0, true, null], c={d=" + new Date(1000) + ", e={__autoConstruct=DataSource, ID=y}},"
            + " 5000000000=null}", js.toString());
        Map<String, Object> strict = (Map<String, Object>) JSTranslater.instance()
            .fromJS(JSTranslater.strict().toJS(record()));
        // When the default reader parses strict output, the date stays an ISO string rather than
        // becoming a Date.
        assertEquals("1970-01-02T00:00:00.000Z", ((Map) ((List) strict.get("list")).get(1)).get("when"));
        // Both text after a complete value and a key with no value are rejected.
        assertThrows(Exception.class, () -> JSTranslater.instance().fromJS("{a:1} b"));
        assertThrows(Exception.class, () -> JSTranslater.instance().fromJS("{a:}"));
    }

    public static class Parent {
        Child child;
        public Child getChild() { return child; }
    }

    public static class Child {
        Parent parent;
        public Parent getParent() { return parent; }
    }

    @Test
    public void writesBeansThatReferToEachOther() throws Exception {
        Parent parent = new Parent();
        parent.child = new Child();
        parent.child.parent = parent;
        // the back reference is written as null instead of recursing without end
        assertEquals("{\"child\":{\"parent\":null}}", JSTranslater.strict().toJS(parent));
    }
}
