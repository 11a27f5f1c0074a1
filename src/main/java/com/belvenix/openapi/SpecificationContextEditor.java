/*
 * Builds template context maps that describe data sources as OpenAPI-style documents.
 * editDataSourceContext loads one data source by id and turns each visible field into a property
 * map with type, format, sample, constraints, restrictions, keys, enum values and validators. It
 * then builds default fetch, add, update, remove and custom operation descriptions and merges the
 * data source's explicit operation bindings either into those defaults or into a list of named
 * operations. editOpenAPIContext builds a lighter listing of every defined data source that passes
 * includeDataSource. Both use includeOperationBinding and isAllowMultiUpdate, and both free each
 * data source they obtain from DataSourceManager in a finally block.
 */
package com.belvenix.openapi;

import com.belvenix.base.Config;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.datasource.Validator;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RestRequestParser;
import com.belvenix.util.DataTools;
import com.belvenix.util.LocaleMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no per-instance state: every method reads the data source passed or loaded, the global
 * Config and the shared static type table, so one instance can serve many calls.
 */
public class SpecificationContextEditor {

    private static final Logger log = new Logger(SpecificationContextEditor.class.getName());

    /**
     * Base64 text used as the sample value of the "binary" and "imageFile" types, both of format
     * "byte"; this class never reads its content, it only copies it or truncates it to the field
     * length.
     */
    private static final String BASE64_EXAMPLE = "/9j/4AAQSkZJRgABAQAASABIAAD/4QBARXhpZgAATU0AKgAAAAgAAYdpAAQAAAABAAAAGgAAAAAAAqACAAQAAAABAAAAOaADAAQAAAABAAAAOQAAAAD/7QA4UGhvdG9zaG9wIDMuMAA4QklNBAQAAAAAAAA4QklNBCUAAAAAABDUHYzZjwCyBOmACZjs+EJ+/+IM5ElDQ19QUk9GSUxFAAEBAAAM1GFwcGwCEAAAbW50clJHQiBYWVogB+IAAQABAA4AKgAeYWNzcEFQUEwAAAAAQVBQTAAAAAAAAAAAAAAAAAAAAAAAAPbWAAEAAAAA0y1hcHBsAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAARZGVzYwAAAVAAAABiZHNjbQAAAbQAAAG8Y3BydAAAA3AAAAAjd3RwdAAAA5QAAAAUclhZWgAAA6gAAAAUZ1hZWgAAA7wAAAAUYlhZWgAAA9AAAAAUclRSQwAAA+QAAAgMYWFyZwAAC/AAAAAgdmNndAAADBAAAAAwbmRpbgAADEAAAAA+Y2hhZAAADIAAAAAsbW1vZAAADKwAAAAoYlRSQwAAA+QAAAgMZ1RSQwAAA+QAAAgMYWFiZwAAC/AAAAAgYWFnZwAAC/AAAAAgZGVzYwAAAAAAAAAIRGlzcGxheQAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAG1sdWMAAAAAAAAAIwAAAAxockhSAAAACAAAAbRrb0tSAAAACAAAAbRuYk5PAAAACAAAAbRpZAAAAAAACAAAAbRodUhVAAAACAAAAbRjc0NaAAAACAAAAbRkYURLAAAACAAAAbR1a1VBAAAACAAAAbRhcgAAAAAACAAAAbRpdElUAAAACAAAAbRyb1JPAAAACAAAAbRubE5MAAAACAAAAbRoZUlMAAAACAAAAbRlc0VTAAAACAAAAbRmaUZJAAAACAAAAbR6aFRXAAAACAAAAbR2aVZOAAAACAAAAbRza1NLAAAACAAAAbR6aENOAAAACAAAAbRydVJVAAAACAAAAbRmckZSAAAACAAAAbRtcwAAAAAACAAAAbRoaUlOAAAACAAAAbRjYUVTAAAACAAAAbR0aFRIAAAACAAAAbRlc1hMAAAACAAAAbRkZURFAAAACAAAAbRlblVTAAAACAAAAbRwdEJSAAAACAAAAbRwbFBMAAAACAAAAbRlbEdSAAAACAAAAbRzdlNFAAAACAAAAbR0clRSAAAACAAAAbRqYUpQAAAACAAAAbRwdFBUAAAACAAAAbQAaQBNAGEAY3RleHQAAAAAQ29weXJpZ2h0IEFwcGxlIEluYy4sIDIwMTgAAFhZWiAAAAAAAADz2AABAAAAARYIWFlaIAAAAAAAAHPUAAA6JgAAAW5YWVogAAAAAAAAXoYAALo3AAAT7VhZWiAAAAAAAAAkfAAAC6MAAL3SY3VydgAAAAAAAAQAAAAABQAKAA8AFAAZAB4AIwAoAC0AMgA2ADsAQABFAEoATwBUAFkAXgBjAGgAbQByAHcAfACBAIYAiwCQAJUAmgCfAKMAqACtALIAtwC8AMEAxgDLANAA1QDbAOAA5QDrAPAA9gD7AQEBBwENARMBGQEfASUBKwEyATgBPgFFAUwBUgFZAWABZwFuAXUBfAGDAYsBkgGaAaEBqQGxAbkBwQHJAdEB2QHhAekB8gH6AgMCDAIUAh0CJgIvAjgCQQJLAlQCXQJnAnECegKEAo4CmAKiAqwCtgLBAssC1QLgAusC9QMAAwsDFgMhAy0DOANDA08DWgNmA3IDfgOKA5YDogOuA7oDxwPTA+AD7AP5BAYEEwQgBC0EOwRIBFUEYwRxBH4EjASaBKgEtgTEBNME4QTwBP4FDQUcBSsFOgVJBVgFZwV3BYYFlgWmBbUFxQXVBeUF9gYGBhYGJwY3BkgGWQZqBnsGjAadBq8GwAbRBuMG9QcHBxkHKwc9B08HYQd0B4YHmQesB78H0gflB/gICwgfCDIIRghaCG4IggiWCKoIvgjSCOcI+wkQCSUJOglPCWQJeQmPCaQJugnPCeUJ+woRCicKPQpUCmoKgQqYCq4KxQrcCvMLCwsiCzkLUQtpC4ALmAuwC8gL4Qv5DBIMKgxDDFwMdQyODKcMwAzZDPMNDQ0mDUANWg10DY4NqQ3DDd4N+A4TDi4OSQ5kDn8Omw62DtIO7g8JDyUPQQ9eD3oPlg+zD88P7BAJECYQQxBhEH4QmxC5ENcQ9RETETERTxFtEYwRqhHJEegSBxImEkUSZBKEEqMSwxLjEwMTIxNDE2MTgxOkE8UT5RQGFCcUSRRqFIsUrRTOFPAVEhU0FVYVeBWbFb0V4BYDFiYWSRZsFo8WshbWFvoXHRdBF2UXiReuF9IX9xgbGEAYZRiKGK8Y1Rj6GSAZRRlrGZEZtxndGgQaKhpRGncanhrFGuwbFBs7G2MbihuyG9ocAhwqHFIcexyjHMwc9R0eHUcdcB2ZHcMd7B4WHkAeah6UHr4e6R8THz4faR+UH78f6iAVIEEgbCCYIMQg8CEcIUghdSGhIc4h+yInIlUigiKvIt0jCiM4I2YjlCPCI/AkHyRNJHwkqyTaJQklOCVoJZclxyX3JicmVyaHJrcm6CcYJ0kneierJ9woDSg/KHEooijUKQYpOClrKZ0p0CoCKjUqaCqbKs8rAis2K2krnSvRLAUsOSxuLKIs1y0MLUEtdi2rLeEuFi5MLoIuty7uLyQvWi+RL8cv/jA1MGwwpDDbMRIxSjGCMbox8jIqMmMymzLUMw0zRjN/M7gz8TQrNGU0njTYNRM1TTWHNcI1/TY3NnI2rjbpNyQ3YDecN9c4FDhQOIw4yDkFOUI5fzm8Ofk6Njp0OrI67zstO2s7qjvoPCc8ZTykPOM9Ij1hPaE94D4gPmA+oD7gPyE/YT+iP+JAI0BkQKZA50EpQWpBrEHuQjBCckK1QvdDOkN9Q8BEA0RHRIpEzkUSRVVFmkXeRiJGZ0arRvBHNUd7R8BIBUhLSJFI10kdSWNJqUnwSjdKfUrESwxLU0uaS+JMKkxyTLpNAk1KTZNN3E4lTm5Ot08AT0lPk0/dUCdQcVC7UQZRUFGbUeZSMVJ8UsdTE1NfU6pT9lRCVI9U21UoVXVVwlYPVlxWqVb3V0RXklfgWC9YfVjLWRpZaVm4WgdaVlqmWvVbRVuVW+VcNVyGXNZdJ114XcleGl5sXr1fD19hX7NgBWBXYKpg/GFPYaJh9WJJYpxi8GNDY5dj62RAZJRk6WU9ZZJl52Y9ZpJm6Gc9Z5Nn6Wg/aJZo7GlDaZpp8WpIap9q92tPa6dr/2xXbK9tCG1gbbluEm5rbsRvHm94b9FwK3CGcOBxOnGVcfByS3KmcwFzXXO4dBR0cHTMdSh1hXXhdj52m3b4d1Z3s3gReG54zHkqeYl553pGeqV7BHtje8J8IXyBfOF9QX2hfgF+Yn7CfyN/hH/lgEeAqIEKgWuBzYIwgpKC9INXg7qEHYSAhOOFR4Wrhg6GcobXhzuHn4gEiGmIzokziZmJ/opkisqLMIuWi/yMY4zKjTGNmI3/jmaOzo82j56QBpBukNaRP5GokhGSepLjk02TtpQglIqU9JVflcmWNJaflwqXdZfgmEyYuJkkmZCZ/JpomtWbQpuvnByciZz3nWSd0p5Anq6fHZ+Ln/qgaaDYoUehtqImopajBqN2o+akVqTHpTilqaYapoum/adup+CoUqjEqTepqaocqo+rAqt1q+msXKzQrUStuK4trqGvFq+LsACwdbDqsWCx1rJLssKzOLOutCW0nLUTtYq2AbZ5tvC3aLfguFm40blKucK6O7q1uy67p7whvJu9Fb2Pvgq+hL7/v3q/9cBwwOzBZ8Hjwl/C28NYw9TEUcTOxUvFyMZGxsPHQce/yD3IvMk6ybnKOMq3yzbLtsw1zLXNNc21zjbOts83z7jQOdC60TzRvtI/0sHTRNPG1EnUy9VO1dHWVdbY11zX4Nhk2OjZbNnx2nba+9uA3AXcit0Q3ZbeHN6i3ynfr+A24L3hROHM4lPi2+Nj4+vkc+T85YTmDeaW5x/nqegy6LzpRunQ6lvq5etw6/vshu0R7ZzuKO6070DvzPBY8OXxcvH/8ozzGfOn9DT0wvVQ9d72bfb794r4Gfio+Tj5x/pX+uf7d/wH/Jj9Kf26/kv+3P9t//9wYXJhAAAAAAADAAAAAmZmAADypwAADVkAABPQAAAKW3ZjZ3QAAAAAAAAAAQABAAAAAAAAAAEAAAABAAAAAAAAAAEAAAABAAAAAAAAAAEAAG5kaW4AAAAAAAAANgAAp8AAAFUAAABLgAAAoAAAACYAAAAMAAAAUEAAAFRAAAIzMwACMzMAAjMzAAAAAAAAAABzZjMyAAAAAAABC7cAAAWW///zVwAABykAAP3X///7t////aYAAAPaAADA9m1tb2QAAAAAAAAGEAAArgNR5p1iz06OgAAAAAAAAAAAAAAAAAAAAAD/wAARCAA5ADkDASIAAhEBAxEB/8QAHwAAAQUBAQEBAQEAAAAAAAAAAAECAwQFBgcICQoL/8QAtRAAAgEDAwIEAwUFBAQAAAF9AQIDAAQRBRIhMUEGE1FhByJxFDKBkaEII0KxwRVS0fAkM2JyggkKFhcYGRolJicoKSo0NTY3ODk6Q0RFRkdISUpTVFVWV1hZWmNkZWZnaGlqc3R1dnd4eXqDhIWGh4iJipKTlJWWl5iZmqKjpKWmp6ipqrKztLW2t7i5usLDxMXGx8jJytLT1NXW19jZ2uHi4+Tl5ufo6erx8vP09fb3+Pn6/8QAHwEAAwEBAQEBAQEBAQAAAAAAAAECAwQFBgcICQoL/8QAtREAAgECBAQDBAcFBAQAAQJ3AAECAxEEBSExBhJBUQdhcRMiMoEIFEKRobHBCSMzUvAVYnLRChYkNOEl8RcYGRomJygpKjU2Nzg5OkNERUZHSElKU1RVVldYWVpjZGVmZ2hpanN0dXZ3eHl6goOEhYaHiImKkpOUlZaXmJmaoqOkpaanqKmqsrO0tba3uLm6wsPExcbHyMnK0tPU1dbX2Nna4uPk5ebn6Onq8vP09fb3+Pn6/9sAQwABAQEBAQECAQECAwICAgMEAwMDAwQFBAQEBAQFBgUFBQUFBQYGBgYGBgYGBwcHBwcHCAgICAgJCQkJCQkJCQkJ/9sAQwEBAQECAgIEAgIECQYFBgkJCQkJCQkJCQkJCQkJCQkJCQkJCQkJCQkJCQkJCQkJCQkJCQkJCQkJCQkJCQkJCQkJ/90ABAAE/9oADAMBAAIRAxEAPwD+/iiiigAqs95ZxTC3klRZD0UsAT+FfMv7Qf7Q3w4+G99ZfCnUvF9h4Y8V+IoTJpYviUSRUcK37wjZGW5VSxHPTkV8A618Lvjzca8z3lre3dxKwYToxdJPRhIDtIPUHNe5l+Te2jzVJcva/X8tD4fP+NFhKvscPTdVr4rP4X2drtO2tmlp3P2hor43+CHxUtfCmt2nwY+KXim1u/FN/u+x6cr+bPEsSM7pLIoKhtq5CscjBxnNfZFeZi8K6U+V69n380fTZVmcMXRVWOj6rS6fZ22YUUUVzHpH/9D+/iiivza/b4/a7+LH7N1na6X8O/DjyJfxBzrc6GS2hcsV8pVA2+bgZ+c4wRhTzjswGBqYmqqNPdnkZ7ndDLsLLF4m/LHsr/189D8vf+Dgj4L+OL+/8E/HvRbaS40ewtpdKvZYwT9mlMvmws+OiybmUMeAygdWGcj9gD9sr4wWX/BOH4kWl3fyXV94LurKx0m8kbdLBb6o3l7AxyT5JV2jJ6FgOigVt/DX/go1+0j4h8QL4S8eadb+PdM1Um3m0mWzjzMr5yiCKPJJ9CrD/ZNfsT8N/wBiD9mTRvhbrPhbQvBh8P6b46a01HVdL86RTHNCBJHENrkR+UxI2xkLnOBiv0DGYj6ng6eDx0E7NNNa6J3ejs9rrsz+acm4elm3EeI4gyGu4KpCUZxkmmpOHLFprmTXMk97q11fRH4w/wDBND4d+NfiP+1Pp3xGdZZbLw+J7u9u5MkF5YXiRNx6u7PnH90E9q/p4r+e39o39s/4tfs7+JZ/gn8EfCkXw70jS5GSIvbI8t0qnAmBdShV8ZDLuJ7ua9r/AGGP29fj78XvHVv8OPHuhv4it52Ak1S0hETWinPzz7AIjH/3y3XBY4FcXEOWYrFr67ZKKWivrb8vxPsPD3iXK8pl/YnNKVSUneXK7czsrL7Wlt2vPRH7T0UUV8Afvp//0f7+K/G//hbHi/wJ8QNW0PWgNR0ya8kjvdOvFEsMo3kOCrggE/3vpnI4r9kK+ZvjD+zH4S+KF+3iOzlOm6s20vKo3Ry7f76cc443A/UGvcyTG0aUpRrrSX4HxHG2TYzFUoVMDK04N6Xte/4fJ6PU/GD/AIKmftd6H+x7baD8Nf2SdG03wt4i8WaeNVvdXs7OGK5gsZmZIkhYJ8rysrlm6oFG3BbI8N/ZL1f4x+Kf+CQfx28X399qV7f3OpvcQ3cs0jzOkK2cl3IrsxYgIGLnPOGz3r9Jv2pv+CS3hz9rH45eFfiL478VTWWhaDoFpo91Y2kAFzctaSSOGSZ2ZY1cSYOY3Ixx1yP00+GnwY+Gnwi+F9l8GvAekw2fhyxt2tUsyN6uj58zzN2TI0hYl2bJYkk9a+gq55hKODp06K5p3Tk35O9rv/hj8iw/hxnuPz/F4vHT9lh+SdOnFNW9+HLzKKdlu229W7dNv5ZP+CXX7c3iT4ifFbQv2Tv2pIoPHHhvWi1rpUurxJdT2N0EJiQSSgs0Um3y9pJ2krtIAIP61/F/4oR6Prl78M/hNaW/h3w/YzNAYNPiS3E7o21mfywuQSOB0IwTzXPaR/wRo+FXw3/aw8L/ALRnwU1ybRdL0bUhqNzoc8fnpuQllS2m3KyIW4KyByB0bgLX3R4Z/ZK8L2fji98a+Lbo6mZbqS4gtwmyNQzbl8zJYuR3AwD3yDiujH5xl0q/1iltba32r9trmHBfBXFNDLXlmYNOUZtKfMm3T5VZc3xON72T16WtY9/+GEd7F8N9Aj1IMLhdOthJv+9u8pc5zzn1ruqAMcCivz6pPmk5dz+lsPS9nTjDsrH/0v7+KKKKACiiigAooooAKKKKAP/Z";

    /**
     * Maps a field type name to the OpenAPI "type", an optional "format" and a "sample". Types
     * missing from this table fall back to type string, with the field's own type as format.
     * "enum" and "intEnum" carry no sample, so String.valueOf yields the text "null" as their
     * sample unless a value map later supplies its first key.
     */
    private static final Map<String, Map<String, Object>> DATATYPE_MAP = new LinkedHashMap<String, Map<String, Object>>();

    static {
        DATATYPE_MAP.put("text", DataTools.buildMap("type", "string", "sample", "string"));
        DATATYPE_MAP.put("boolean", DataTools.buildMap("type", "boolean", "sample", true));
        DATATYPE_MAP.put("integer", DataTools.buildMap("type", "integer", "sample", 1000));
        DATATYPE_MAP.put("float", DataTools.buildMap("type", "number", "format", "float", "sample", 1.05d));
        DATATYPE_MAP.put("date", DataTools.buildMap("type", "string", "format", "date", "sample", "2006-01-10"));
        DATATYPE_MAP.put("datetime", DataTools.buildMap("type", "string", "format", "date-time", "sample", "2006-01-10T12:22:04-04:00"));
        DATATYPE_MAP.put("time", DataTools.buildMap("type", "string", "format", "time", "sample", "22:01:45"));
        DATATYPE_MAP.put("enum", DataTools.buildMap("type", "string"));
        DATATYPE_MAP.put("intEnum", DataTools.buildMap("type", "integer"));
        DATATYPE_MAP.put("sequence", DataTools.buildMap("type", "number", "format", "sequence", "sample", 9999));
        DATATYPE_MAP.put("link", DataTools.buildMap("type", "string", "format", "link", "sample", "https://www.demo-site.example"));
        DATATYPE_MAP.put("image", DataTools.buildMap("type", "string", "format", "link", "sample", "https://www.demo-site.example/favicon.ico"));
        DATATYPE_MAP.put("binary", DataTools.buildMap("type", "string", "format", "byte", "sample", BASE64_EXAMPLE));
        DATATYPE_MAP.put("imageFile", DataTools.buildMap("type", "string", "format", "byte", "sample", BASE64_EXAMPLE));
        DATATYPE_MAP.put("modifier", DataTools.buildMap("type", "string", "sample", "username"));
        DATATYPE_MAP.put("modifierTimestamp", DataTools.buildMap("type", "string", "format", "datetime", "sample", "2006-01-10T12:22:04-04:00"));
        DATATYPE_MAP.put("creator", DataTools.buildMap("type", "string", "sample", "username"));
        DATATYPE_MAP.put("creatorTimestamp", DataTools.buildMap("type", "string", "format", "datetime", "sample", "2006-01-10T12:22:04-04:00"));
        DATATYPE_MAP.put("password", DataTools.buildMap("type", "string", "sample", "secret"));
        DATATYPE_MAP.put("ntext", DataTools.buildMap("type", "string", "sample", "string"));
        DATATYPE_MAP.put("phoneNumber", DataTools.buildMap("type", "string", "sample", "520-555-1234"));
    }

    /**
     * Fills the given context for the data source with this id: fields, key lists, required names
     * and the default and named operations. Any failure is rethrown as a RuntimeException after
     * the data source is freed, and null-valued context keys are removed only when the method
     * finishes without an exception.
     */
    @SuppressWarnings({"MismatchedQueryAndUpdateOfCollection", "AccessStaticViaInstance"})
    public void editDataSourceContext(String id, Map<String, Object> context) {

        DataSource ds = null;
        try {
            ds = DataSourceManager.getDataSource(id, new DSRequest());
            context.put("id", ds.getID());

            // Falls back to "exact" when the data source config has no defaultTextMatchStyle, so
            // templates always find a value under this key.
            String defaultTextMatchStyle = "exact";
            if (ds.getConfig().get("defaultTextMatchStyle") != null) {
                defaultTextMatchStyle = (String) ds.getConfig().get("defaultTextMatchStyle");
            }
            context.put("defaultTextMatchStyle", defaultTextMatchStyle);

            // The prefix and suffix are copied only when configured, so templates can test whether
            // the keys are present.
            final String jsonPrefix = (String) ds.getConfig().get("jsonPrefix");
            final String jsonSuffix = (String) ds.getConfig().get("jsonSuffix");
            if (jsonPrefix != null) {
                context.put("jsonPrefix", jsonPrefix);
            }
            if (jsonSuffix != null) {
                context.put("jsonSuffix", jsonSuffix);
            }
            // primaryKeys holds the very same map objects that are added to fields, so a later
            // change to one of these maps shows in both lists.
            final List<Map<String, Object>> primaryKeys = new ArrayList<Map<String, Object>>();
            final List<Map<String, Object>> foreignKeys = new ArrayList<Map<String, Object>>();
            final List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
            // A LinkedHashSet keeps field order and collapses a name that is added twice, once for
            // the required flag and once for a "required" validator.
            final Set<String> required = new LinkedHashSet<String>();
            for (DSField field : ds.getFields()) {
                // A field is described only if it is viewable, not ignored, not inapplicable, and
                // its exclusion attribute is not false; the attribute defaults to true. With the
                // default config, a field declaring apidoc="false" is skipped.
                if (field.canView() && !field.ignore() && !field.isInapplicable() && field.getBoolean(this.getExclusionAttribute(), true)) {
                    final Map<String, Object> fieldMap = new LinkedHashMap<String, Object>();
                    fieldMap.put("name", field.getName());

                    // Known types take their type, format and sample from the table; a type with
                    // no format stores a null format, which removeNullValuedKeys drops later.
                    Map<String, Object> type = DATATYPE_MAP.get(field.getType());
                    if (type != null) {
                        String converted = String.valueOf(type.get("type"));
                        fieldMap.put("type", converted);
                        fieldMap.put("format", type.get("format"));
                        String sample = String.valueOf(type.get("sample"));
                        // Cuts the sample to the declared field length. Example: a "text" field of
                        // length 3 turns the sample "string" into "str". A field with no length
                        // keeps the full sample.
                        if (field.getLength() != null && field.getLength() < sample.length()) {
                            sample = sample.substring(0, field.getLength().intValue());
                        }
                        fieldMap.put("sample", sample);
                    } else {
                        // Unknown types are reported as strings whose format is the field's own
                        // type name, with a quoted placeholder as the sample.
                        fieldMap.put("type", "string");
                        fieldMap.put("format", field.getType());
                        fieldMap.put("sample", "\"formatted string\"");
                    }


                    fieldMap.put("description", field.getProperty("prompt"));
                    fieldMap.put("title", field.getTitle());

                    // Starts from the declared length. A lengthRange validator later overwrites
                    // this value, and a null length is removed with the other null keys.
                    fieldMap.put("maxLength", field.getLength());

                    // Required means either flagged required, or a primary key whose type is not
                    // "sequence". Example: a sequence primary key ends up neither required nor
                    // nullable, because the nullable test below excludes all primary keys.
                    if (field.isRequired() || (field.isPrimaryKey() && !"sequence".equals(field.getType()))) {

                        fieldMap.put("required", true);
                        required.add(field.getName());
                    }
                    if ((!field.isRequired()) && (!field.isPrimaryKey())) {
                        fieldMap.put("nullable", true);
                    }
                    // A field is read-only when it sets canEdit or canSave to false.
                    if ((!field.getBoolean("canEdit", true)) || (!field.getBoolean("canSave", true))) {
                        fieldMap.put("readOnly", true);
                    }

                    // Each restriction is set when the field declares the matching security keys,
                    // whatever their values; see the three is*Restricted helpers.
                    final Set<String> restrictions = new HashSet<String>();
                    if (isViewRestricted(field)) {
                        restrictions.add("view");
                    }
                    if (isAddRestricted(field)) {
                        restrictions.add("add");
                    }
                    if (isUpdateRestricted(field)) {
                        restrictions.add("update");
                    }
                    fieldMap.put("restrictions", restrictions);

                    final String fk = field.getForeignKey();
                    // The foreign key must be exactly "dataSource.field". For example,
                    // "customer.id" gives {ds: customer, field: id}. A value with no dot or more
                    // than one dot only logs a warning, and the field gets no fk entry.
                    if (fk != null) {
                        final String[] split = fk.split("\\.");
                        if (split.length == 2) {
                            final Map map = DataTools.buildMap("ds", split[0], "field", split[1]);
                            // maintain original key format for field-specific key-to-tuple mapping
                            fieldMap.put("fk", map);
                            // append to per-datasource foreign key tuple list
                            foreignKeys.add(DataTools.buildMap(field.getName(), map));
                        } else {
                            log.warn(String.format("Field %s.%s has an invalid foreign key specification: '%s'",
                                    ds.getName(), field.getName(), field.getForeignKey()));
                        }
                    }
                    // The value map's keys become the enum list, and its first key replaces the
                    // sample. Values are turned into display text: LocaleMessage values are
                    // resolved for Locale.US and all other values go through String.valueOf.
                    // Example: {"A": "Active"} gives enum [A] and sample "A".
                    final Map<String, Object> fieldValueMap = field.getValueMap();
                    Map<Object, Object> fieldMapValueMap = new HashMap<Object, Object>();
                    if (fieldValueMap != null) {
                        Object[] keys = fieldValueMap.keySet().toArray(new Object[]{});
                        fieldMap.put("enum", keys);
                        if (keys.length > 0) {
                            fieldMap.put("sample", keys[0]);
                        }

                        for (Map.Entry<String, Object> e : fieldValueMap.entrySet()) {
                            Object key = e.getKey();
                            Object val = e.getValue();
                            if (val instanceof LocaleMessage) {
                                String i18n = ((LocaleMessage) val).getMessage(Locale.US);
                                fieldMapValueMap.put(key, i18n);
                            } else {
                                fieldMapValueMap.put(key, String.valueOf(val));
                            }
                        }
                        fieldMap.put("valueMap", fieldMapValueMap);
                    }
                    // Collects only validators that have no dedicated property mapping below. They
                    // are published under "validators" when at least one exists.
                    final List<Map<String, Object>> fieldMapValidatorConfigs = new ArrayList<Map<String, Object>>();
                    List<Map<String, Object>> fieldValidatorConfigs = field.getValidators();

                    // treat hasRelatedRecord validator based on setting
                    if (ds.getConfig().getBoolean("validateRelatedRecords", false)
                            && field.getForeignKey() != null
                            // and a hasRelatedRecord validator is not already present
                            && (fieldValidatorConfigs == null || DataTools.findAll(fieldValidatorConfigs, "type", "hasRelatedRecord").isEmpty())) {

                        String[] relation = field.getForeignKey().split("\\.");
                        if (relation.length == 2) {

                            Map<String, Object> v = new HashMap<String, Object>();
                            v.put("type", "hasRelatedRecord");
                            v.put("relatedDataSource", relation[0]);
                            v.put("relatedField", relation[1]);

                            if (fieldValidatorConfigs == null) {
                                fieldValidatorConfigs = new ArrayList<Map<String, Object>>();
                            }
                            fieldValidatorConfigs.add(v);
                        }
                    }

                    if (fieldValidatorConfigs != null) {
                        for (Map<String, Object> validatorConfig : fieldValidatorConfigs) {

                            // Each config is wrapped in a Validator to read its type and
                            // client-only flag; client-only validators are left out of the
                            // document entirely.
                            Validator v = new Validator(validatorConfig, (BasicDataSource) ds);
                            if (v.isClientOnly()) {
                                continue;
                            }

                            String vt = v.getType();
                            // The three range types map min and max onto OpenAPI bounds. An
                            // "exclusive" value of "true", in any case, selects exclusiveMinimum
                            // and exclusiveMaximum; any other value selects minimum and maximum.
                            // Absent bounds become nulls that are stripped later.
                            if ("integerRange".equals(vt) || "floatRange".equals(vt) || "floatLimit".equals(vt)) {
                                if (Boolean.valueOf((String) validatorConfig.get("exclusive"))) {
                                    fieldMap.put("exclusiveMinimum", validatorConfig.get("min"));
                                    fieldMap.put("exclusiveMaximum", validatorConfig.get("max"));
                                } else {
                                    fieldMap.put("minimum", validatorConfig.get("min"));
                                    fieldMap.put("maximum", validatorConfig.get("max"));
                                }
                            } else if ("lengthRange".equals(vt)) {
                                fieldMap.put("minLength", validatorConfig.get("min"));
                                fieldMap.put("maxLength", validatorConfig.get("max"));
                            } else if ("regexp".equals(vt)) {
                                fieldMap.put("pattern", validatorConfig.get("expression"));
                            } else if ("required".equals(vt)) {
                                // A "required" validator only adds the name to the required set;
                                // unlike the required flag, it does not put "required" on the
                                // field map.
                                required.add(field.getName());
                            } else if ("isOneOf".equals(vt) || "inSet".equals(vt)) {
                                // An explicit list replaces the enum taken from the value map and
                                // drops the value map, so the two never disagree. A validator
                                // without a list changes nothing.
                                if (validatorConfig.containsKey("list")) {
                                    fieldMap.put("enum", validatorConfig.get("list"));
                                    fieldMap.remove("valueMap");
                                }
                            } else if ("readOnly".equals(vt)) {
                                // A readOnly validator marks the field read-only when it has no
                                // fieldAppearance, or when fieldAppearance is "readonly" or
                                // "disabled"; any other appearance leaves the flag alone.
                                String fieldAppearance = v.getProperty("fieldAppearance");
                                if (fieldAppearance == null || "readonly".equals(fieldAppearance) || "disabled".equals(fieldAppearance)) {
                                    fieldMap.put("readOnly", true);
                                }
                            } else {
                                // Local helper that copies a validator config into a new map,
                                // quoting every string value for display. It is used only for
                                // validators that have no dedicated mapping.
                                class MapRestringer {
                                    /**
                                     * Wraps string values of the specified Map in escaped double quotes,
                                     * recursing into nested maps
                                     *
                                     * @param map the input map
                                     * @return the resulting map
                                     */
                                    Map restring(Map<String, Object> map) {
                                        Map<String, Object> result = new HashMap<String, Object>();
                                        for (Map.Entry<String, Object> entry : map.entrySet()) {
                                            String key = entry.getKey();
                                            Object value = entry.getValue();
                                            // A nested map is restrung recursively, and the result
                                            // is written back into that same nested map before the
                                            // map is stored under its key.
                                            if (value instanceof Map) {
                                                ((Map) value).putAll(restring((Map) value));
                                            }
                                            if (value instanceof String) {
                                                // Inner double quotes are backslash-escaped, then
                                                // the value is trimmed and wrapped in quotes.
                                                // Example: the value ` say "hi" ` becomes `"say
                                                // \"hi\""`.
                                                String escaped = String.valueOf(value).replace("\"", "\\\"");
                                                value = "\"" + escaped.trim() + "\"";
                                            }
                                            result.put(key, value);
                                        }
                                        return result;
                                    }
                                }
                                Map restrung = new MapRestringer().restring(validatorConfig);
                                // Adds a readable description of the validator, then drops keys
                                // whose value is null, including a description that came back
                                // null.
                                restrung.put("description", ValidationDescriptions.getDescription(v));
                                DataTools.removeNullValuedKeys(restrung);

                                fieldMapValidatorConfigs.add(restrung);
                            }
                        }
                    }

                    if (!fieldMapValidatorConfigs.isEmpty()) {
                        fieldMap.put("validators", fieldMapValidatorConfigs);
                    }

                    // Runs before the primaryKey flag is added, so that flag is never stripped. It
                    // removes entries such as a null format, title or description.
                    DataTools.removeNullValuedKeys(fieldMap);

                    if (field.isPrimaryKey()) {
                        fieldMap.put("primaryKey", true);
                        primaryKeys.add(fieldMap);
                    }
                    // Rewritten for every field that passes the filter, always with the same
                    // value. A single-column key lets a record be addressed by one path segment; a
                    // composite key or no key at all does not.
                    context.put("pathSupportsPrimaryKeySegment", ds.getPrimaryKeys().size() == 1);

                    fields.add(fieldMap);
                }
            }

            final List<String> pkNames = DataTools.getProperty(primaryKeys, "name");

            context.put("fields", fields);
            context.put("requiredFields", required);
            context.put("primaryKeys", primaryKeys);
            // Example: keys "orderId" and "lineNo" give "orderId, lineNo"; a data source without
            // keys gives "None".
            context.put("primaryKeyFieldNames", pkNames.isEmpty() ? "None" : StringUtils.join(pkNames, ", "));
            context.put("foreignKeys", foreignKeys);


            // All the default operations share the same fields list object, so any change to that
            // list shows in every operation that uses it.
            final Map<String, Object> fetch = new HashMap<String, Object>();
            fetch.put("operationType", "fetch");
            fetch.put("parameters", fields);
            fetch.put("outputs", fields);
            fetch.put("payloadFormat", "array");

            final Map<String, Object> add = new HashMap<String, Object>();
            add.put("operationType", "add");
            // Add leaves out fields whose format is "sequence", that is fields of type "sequence"
            // in the table above, and lists the required set.
            add.put("parameters", DataTools.setDisjunction(fields, DataTools.findAll(fields, "format", "sequence")));
            add.put("outputs", fields);
            add.put("required", required);
            add.put("payloadFormat", "record");

            final Map<String, Object> update = new HashMap<String, Object>();
            update.put("operationType", "update");
            update.put("parameters", fields);
            update.put("outputs", fields);
            update.put("payloadFormat", "any");
            // Without a binding, multi-update is decided by the policy alone. When it is allowed,
            // update carries the flag; otherwise it requires the primary key names.
            if (this.isAllowMultiUpdate(ds, null)) {
                update.put("allowMultiUpdate", true);
            } else {
                update.put("required", pkNames);
            }

            // Remove always returns only the key fields. Under multi-update it accepts every field
            // as a parameter; otherwise it takes only the keys and requires them.
            final Map<String, Object> remove = new HashMap<String, Object>();
            remove.put("operationType", "remove");
            remove.put("outputs", primaryKeys);
            remove.put("payloadFormat", "record");
            if (this.isAllowMultiUpdate(ds, null)) {
                remove.put("allowMultiUpdate", true);
                remove.put("parameters", fields);
            } else {
                remove.put("parameters", primaryKeys);
                remove.put("required", pkNames);
            }

            final Map<String, Object> custom = new HashMap<String, Object>();
            custom.put("operationType", "custom");
            custom.put("outputs", fields);
            custom.put("parameters", fields);
            custom.put("payloadFormat", "any");

            // Keyed by operation type. An explicit binding without an operationId replaces the
            // entry for its type further down.
            final Map<String, Map<String, Object>> defaultOperations = new HashMap<String, Map<String, Object>>();
            defaultOperations.put("fetch", fetch);
            defaultOperations.put("add", add);
            defaultOperations.put("update", update);
            defaultOperations.put("remove", remove);
            defaultOperations.put("custom", custom);
            context.put("defaultOperations", defaultOperations);

            // The default maps are checked as if they were binding configs. Example: when every
            // field is a key, update and remove fail includeOperationBinding and are hidden. An
            // explicit binding of that type that passes the check can bring them back.
            final Set<String> hiddenDefaults = new HashSet<String>();
            for (Map<String, Object> op : defaultOperations.values()) {
                String operationType = String.valueOf(op.get("operationType"));
                if (!includeOperationBinding(ds, op)) {
                    hiddenDefaults.add(operationType);
                }
            }

            final List<Map<String, Object>> explicitBindingConfigs = ds.getOperationBindings();
            if (explicitBindingConfigs != null) {

                final List<Map<String, Object>> namedOperations = new ArrayList<Map<String, Object>>();

                for (Map<String, Object> binding : explicitBindingConfigs) {

                    String operationType = String.valueOf(binding.get("operationType"));

                    // An excluded unnamed binding hides the default of its type; an excluded named
                    // binding is simply left out. An included unnamed binding un-hides its type.
                    if (!includeOperationBinding(ds, binding)) {
                        if (binding.get("operationId") == null) {
                            hiddenDefaults.add(operationType);
                        }
                        continue;
                    } else if (binding.get("operationId") == null) {
                        hiddenDefaults.remove(operationType);
                    }

                    // Starts from the binding's operationId and operationType, then overlays the
                    // current default entry for that type. That entry may already be the props of
                    // an earlier unnamed binding of the same type.
                    Map<String, Object> props = DataTools.subsetMap(binding, DataTools.buildList(new String[]{"operationId", "operationType"}));
                    props.putAll(defaultOperations.get(operationType));

                    // Uses the first HTTP method that the REST parser maps to this operation type.
                    // Update and remove may override it below.
                    Collection httpMethod = RestRequestParser.HTTP_METHOD_MAP.get(operationType);

                    props.put("httpMethod", httpMethod.iterator().next());

                    // Only the text "true", in any case, turns on providesMissingKeys; an absent
                    // value gives "null", which reads as false.
                    Boolean providesMissingKeys = Boolean.valueOf(String.valueOf(binding.get("providesMissingKeys")));

                    // For update and remove, a binding that allows multi-update uses PATCH for
                    // update, accepts any payload, takes all fields and requires nothing.
                    // Otherwise update uses PUT and a single record payload. providesMissingKeys
                    // clears the required list in either case.
                    if ("update".equals(operationType) || "remove".equals(operationType)) {
                        if (this.isAllowMultiUpdate(ds, binding)) {
                            if ("update".equals(operationType)) {
                                props.put("httpMethod", "patch");
                            }
                            props.put("required", new HashSet<String>());
                            props.put("parameters", fields);
                            props.put("outputs", fields);
                            props.put("allowMultiUpdate", true);
                            props.put("payloadFormat", "any");
                        } else {
                            if ("update".equals(operationType)) {
                                props.put("httpMethod", "put");
                            }
                            props.put("payloadFormat", "record");
                        }
                        if (providesMissingKeys) {
                            props.put("required", new HashSet<String>());
                        }
                    }

                    // The binding's comma-separated outputs replace the default outputs, in the
                    // order listed. Example: "id,total", where total is not a field, gives the id
                    // field map followed by a placeholder string entry of format "custom".
                    if (binding.get("outputs") != null) {
                        String css = String.valueOf(binding.get("outputs"));
                        List<String> outputs = DataTools.commaSeparatedStringToList(css);

                        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                        for (String name : outputs) {
                            List<Map<String, Object>> existing = DataTools.findAll(fields, "name", name);
                            if (!existing.isEmpty()) {
                                list.add(existing.get(0));
                            } else {
                                Map<String, Object> extra = DataTools.buildMap("name", name, "type", "string", "format", "custom", "sample", "unknown", "restrictions", new ArrayList<String>());
                                list.add(extra);
                            }
                        }
                        props.put("outputs", list);
                    }

                    //check whereClause binding field params and requiredCriterion
                    class CriteriaFieldResolver {
                        void resolve(String name, List<Map<String, Object>> parameters) {
                            List<Map<String, Object>> defined = DataTools.findAll(fields, "name", name);
                            if (!defined.isEmpty()) {
                                List<Map<String, Object>> existing = DataTools.findAll(parameters, "name", name);
                                if (existing.isEmpty()) {
                                    parameters.add(defined.get(0));
                                }
                            } else {
                                Map<String, Object> extra = DataTools.buildMap("name", name, "type", "string", "format", "custom", "sample", "unknown", "restrictions", new ArrayList<String>());
                                extra.put("description", "Custom field metadata undetected.  If necessary, contact support for description, type, format, etc.");
                                parameters.add(0, extra);
                            }
                        }
                    }
                    CriteriaFieldResolver resolver = new CriteriaFieldResolver();
                    String clause = null;
                    if (binding.get("whereClause") != null) {
                        clause = String.valueOf(binding.get("whereClause"));
                    }

                    // custom queries take precedence over the where clause
                    if (binding.get("customSQL") != null) {
                        clause = String.valueOf(binding.get("customSQL"));
                    }
                    if (binding.get("customJQL") != null) {
                        clause = String.valueOf(binding.get("customJQL"));
                    }
                    if (binding.get("customHQL") != null) {
                        clause = String.valueOf(binding.get("customHQL"));
                    }

                    // Starts from a fresh copy of the current default's parameters, so clearing or
                    // adding here never changes the shared list.
                    List<Map<String, Object>> parameters = new ArrayList<Map<String, Object>>();
                    Map<String, Object> defaultOp = defaultOperations.get(operationType);
                    List<Map<String, Object>> defaultParameters = (List<Map<String, Object>>) defaultOp.get("parameters");
                    parameters.addAll(defaultParameters);
                    if (clause != null) {
                        // Captures whatever follows "$criteria." or "$advancedCriteria." up to the
                        // next whitespace. Example: "id = $criteria.orderId AND" yields "orderId".
                        String regex = "(?:\\$advancedCriteria\\.|\\$criteria\\.)([^\\s]+)";
                        Pattern p = Pattern.compile(regex);
                        Matcher m = p.matcher(clause);

                        // A clause that does not embed $defaultWhereClause drops the default
                        // parameters, leaving only the criteria the clause references.
                        if (!clause.contains("$defaultWhereClause")) {
                            parameters.clear();
                        }

                        while (m.find()) {
                            //e.g. "$advancedCriteria.description" -> "description"
                            //e.g. "$criteria.saleSupId" -> "saleSupId"
                            String criteria = m.group(1);
                            resolver.resolve(criteria, parameters);
                        }
                    }
                    // The listed names are added as parameters when missing, and they replace
                    // whatever required list the operation had.
                    if (binding.get("requiredCriterion") != null) {
                        String s = String.valueOf(binding.get("requiredCriterion"));
                        List<String> criterion = DataTools.commaSeparatedStringToList(s);
                        for (String name : criterion) {
                            resolver.resolve(name, parameters);
                        }
                        props.put("required", criterion);
                    }
                    DataTools.removeDuplicates(parameters);
                    // An empty parameter list leaves props with the parameters copied from the
                    // default operation.
                    if (!parameters.isEmpty()) {
                        props.put("parameters", parameters);
                    }

                    // Operations with an operationId are listed separately; those without one
                    // become the default operation of their type.
                    if (binding.get("operationId") != null) {
                        namedOperations.add(props);
                    } else {
                        defaultOperations.put(operationType, props);
                    }
                }

                this.setNonNullableOutputs(ds.getID(), namedOperations);
                context.put("namedOperations", namedOperations);
            }

            // Computed before hidden types are removed, so a default that is about to be dropped
            // is processed too.
            this.setNonNullableOutputs(ds.getID(), defaultOperations.values());

            // Removal comes last, because bindings processed earlier could still add a type to, or
            // take it out of, hiddenDefaults.
            for (String op : hiddenDefaults) {
                defaultOperations.remove(op);
            }

        } catch (Exception e) {
            // Checked exceptions from loading or reading the data source reach the caller as
            // unchecked exceptions.
            throw new RuntimeException(e);
        } finally {
            try {
                // Always runs, even after a failure. Any error from freeing is ignored, so it
                // cannot hide the original exception.
                DataSourceManager.free(ds);
            } catch (Exception e) {/* no-op */}
        }
        DataTools.removeNullValuedKeys(context);
    }

    /**
     * Sets requiredOutputs on each operation to the outputs whose "required" entry is true.
     * Example: remove, whose outputs are the key fields, lists the keys that are not of type
     * sequence.
     */
    private void setNonNullableOutputs(String ds, Collection<Map<String, Object>> operations) {
        for (Map<String, Object> op : operations) {
            List<Map<String, Object>> outputs = (List<Map<String, Object>>) op.get("outputs");
            if (outputs != null && outputs.isEmpty()) {
            }
            op.put("requiredOutputs", DataTools.findAll(outputs, "required", true));
        }
    }

    /**
     * True if any one of the three view security keys is present, whatever its value.
     */
    private boolean isViewRestricted(DataTypeMap<String, Object> config) {

        return config.containsKey("viewRequires") ||
                config.containsKey("viewRequiresRole") ||
                config.containsKey("viewRequiresAuthentication");
    }

    /**
     * Adding counts as restricted by either the edit keys or the init keys.
     */
    private boolean isAddRestricted(DataTypeMap<String, Object> config) {

        return config.containsKey("editRequires") ||
                config.containsKey("editRequiresRole") ||
                config.containsKey("editRequiresAuthentication") ||
                config.containsKey("initRequires") ||
                config.containsKey("initRequiresRole") ||
                config.containsKey("initRequiresAuthentication");
    }


    /**
     * Updating counts as restricted by either the edit keys or the update keys.
     */
    private boolean isUpdateRestricted(DataTypeMap<String, Object> config) {

        return config.containsKey("editRequires") ||
                config.containsKey("editRequiresRole") ||
                config.containsKey("editRequiresAuthentication") ||
                config.containsKey("updateRequires") ||
                config.containsKey("updateRequiresRole") ||
                config.containsKey("updateRequiresAuthentication");
    }

    /**
     * Lists every defined data source that passes includeDataSource, with its id, config, key
     * data, default operation names and named operations. A data source that fails to load or
     * cannot be read is logged and skipped, so one bad definition does not stop the listing.
     */
    public void editOpenAPIContext(Map<String, Object> context) {

        final List<Map<String, Object>> listing = new ArrayList<Map<String, Object>>();
        for (String id : DataSourceManager.getDefinedDataSourceIdentifiers()) {
            DataSource ds = null;
            try {
                ds = DataSourceManager.getDataSource(id, new DSRequest());
                if (ds != null) {

                    if ("OrderItem".equals(ds.getID())) {
                        log.warn("breakpoint");
                    }

                    // Filtered data sources are logged at warn level and left out of the listing.
                    if (!includeDataSource(ds)) {

                        log.warn("Datasource specification " + id + " excluded by filter - skipping");
                        continue;
                    }

                    Map<String, Object> map = new LinkedHashMap<String, Object>();
                    map.put("id", ds.getID());
                    map.put("config", ds.getConfig());
                    map.put("primaryKey", ds.getPrimaryKey());
                    map.put("pathSupportsPrimaryKeySegment", ds.getPrimaryKeys().size() == 1);
                    // This lighter listing has no "custom" entry. An excluded binding without an
                    // operationId removes its type from the list.
                    List<String> defaultOperations = DataTools.buildList(new String[]{"fetch", "add", "update", "remove"});
                    map.put("defaultOperations", defaultOperations);

                    List<Map<String, Object>> operationBindings = ds.getOperationBindings();
                    if (operationBindings != null) {

                        final List<Map<String, Object>> paths = new ArrayList<Map<String, Object>>();
                        for (Map<String, Object> binding : operationBindings) {
                            if (!includeOperationBinding(ds, binding)) {

                                if (binding.get("operationId") == null) {
                                    defaultOperations.remove(binding.get("operationType"));
                                }
                                continue;
                            }
                            if (binding.get("operationId") != null) {
                                // A named operation is listed by just its operationId and
                                // operationType; the full description comes from
                                // editDataSourceContext.
                                paths.add(DataTools.subsetMap(binding, DataTools.buildList(new String[]{"operationId", "operationType"})));
                            }
                        }
                        map.put("config", ds.getConfig());
                        map.put("namedOperations", paths);
                    }
                    listing.add(map);
                } else {
                    log.warn("Unable to fetch datasource instance for name: " + id + " - skipping");
                }

            } catch (Exception e) {
                log.error("Unable to fetch datasource instance for name: " + id + " - skipping", e);
            } finally {
                try {
                    // Runs for skipped, failing and null data sources alike; any error from
                    // freeing is ignored.
                    DataSourceManager.free(ds);
                } catch (Exception e) {}
            }
        }
        context.put("dataSources", listing);
    }

    public void editFrameworkContext(Map<String, Object> context) {
    }

    /**
     * Excludes null, "component"-type and server-only data sources, those whose "requires" is
     * "false" in any case, those without fields, and those whose exclusion attribute is false. The
     * attribute defaults to true when absent.
     */
    protected boolean includeDataSource(DataSource ds) {
        if (ds == null) {
            return false;
        }
        if ("component".equals(ds.getType())) {
            return false;
        }
        if (ds.isServerOnly()) {
            return false;
        }
        String requiresExpression = ds.getConfig().getString("requires");
        if ("false".equalsIgnoreCase(requiresExpression)) {
            return false;
        }
        if (ds.getFields() == null || ds.getFields().isEmpty()) {
            return false;
        }
        String attr = this.getExclusionAttribute();
        boolean include = ds.getConfig().getBoolean(attr, true);
        return include;
    }

    /**
     * Update and remove bindings are dropped when every field is a key, or when there is no key
     * and multi-update is not allowed. Any binding is dropped when its "requires" is "false" in
     * any case, or when its exclusion attribute is set to anything other than "true" in any case.
     */
    protected boolean includeOperationBinding(DataSource ds, Map<String, Object> bindingConfig) {

        String operationType = (String) bindingConfig.get("operationType");

        if (DataSource.isUpdate(operationType) ||
                DataSource.isRemove(operationType)) {

            // check whether every field is a key
            if (ds.getFields().size() <= ds.getPrimaryKeys().size()) {
                return false;
            }
            // check for key archetype
            if ((ds.getPrimaryKeys() == null || ds.getPrimaryKeys().isEmpty()) &&
                    !isAllowMultiUpdate(ds, bindingConfig)) {
                return false;
            }
        }

        String requiresExpression = (String) bindingConfig.get("requires");
        if ("false".equalsIgnoreCase(requiresExpression)) {
            return false;
        }
        String attr = this.getExclusionAttribute();
        // An absent attribute includes the binding; otherwise only the text "true", in any case,
        // includes it. Example: apidoc="false" excludes it.
        return bindingConfig.get(attr) == null || Boolean.valueOf(String.valueOf(bindingConfig.get(attr)));
    }

    /**
     * The data source's defaultMultiUpdatePolicy overrides the global
     * datasources.defaultMultiUpdatePolicy. Without a binding, only the policy decides.
     */
    protected boolean isAllowMultiUpdate(DataSource ds, Map<String, Object> bindingConfig) {
        String dsMultiUpdatePolicy = ds.getConfig().getString("defaultMultiUpdatePolicy");
        String defaultMultiUpdatePolicy = Config.getGlobal().getString("datasources.defaultMultiUpdatePolicy");
        String multiUpdatePolicy = dsMultiUpdatePolicy != null ? dsMultiUpdatePolicy : defaultMultiUpdatePolicy;

        // The multi-update default is true when a policy is set and it is not "never", ignoring
        // case; no policy at all makes it false.
        Boolean allowMultiUpdatesByDefault = multiUpdatePolicy != null && !"never".equalsIgnoreCase(multiUpdatePolicy);

        if (bindingConfig == null) {
            return allowMultiUpdatesByDefault;
        }

        // An absent allowMultiUpdate becomes the text "null" and counts as not explicitly allowed.
        // The return value works out to explicit OR default: for example, policy "never" with
        // allowMultiUpdate "true" gives true, and any other policy with the flag absent also gives
        // true.
        String allowMultiUpdateString = String.valueOf(bindingConfig.get("allowMultiUpdate"));
        Boolean allowMultiUpdatesExplicitly = !"null".equals(allowMultiUpdateString) && Boolean.valueOf(allowMultiUpdateString);
        return allowMultiUpdatesExplicitly ||
                (allowMultiUpdatesByDefault && !(allowMultiUpdatesExplicitly));
    }

    /**
     * The global "openapi.filter" setting names the attribute that data sources, fields and
     * bindings use to opt out; it defaults to "apidoc".
     */
    private String getExclusionAttribute() {
        return Config.getGlobal().getString("openapi.filter", "apidoc");
    }

}
