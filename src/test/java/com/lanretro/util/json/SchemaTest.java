/*
 * Writes a small schema tree into a shared temporary folder once, then checks how Schema
 * translates event maps against it: enum values become their names, keys become display names, or
 * each known value is wrapped with its metadata. Dictionary attributes give types and names, the
 * objects and events folders give classes, and en.json entries override dictionary names.
 */
package com.lanretro.util.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.parser.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchemaTest
{
    @TempDir
    static Path dir;

    /**
     * Single quotes become double quotes so the JSON can sit inline in Java strings.
     */
    private static void write(String folder, String schema, String language) throws Exception {
        final Path path = Files.createDirectories(dir.resolve(folder));
        Files.writeString(path.resolve("schema.json"), schema.replace('\'', '"'));
        Files.writeString(path.resolve("en.json"), language.replace('\'', '"'));
    }

    private static Map<String, Object> json(String text) throws Exception {
        return Message.cast(JsonParser.parse(text.replace('\'', '"')));
    }

    @BeforeAll
    static void schemaFolder() throws Exception {
        write("dictionary", "{'dictionary':{'attributes':{'id':{'name':'Id','type':'integer','description':'dropped'},"
                + "'type_id':{'name':'Type','type':'integer'},'event_id':{'name':'Event','type':'integer'},"
                + "'name':{'name':'Name','type':'string'},'level':{'name':'Level','type':'integer'},"
                + "'flags':{'name':'Flags','type':'integer','is_array':true},"
                + "'severity':{'name':'Severity','type':'integer','enum':{'2':{'name':'High'}}},"
                + "'admin':{'name':'Admin','type':'object','object_type':'admin'},"
                + "'users':{'name':'Users','type':'object','object_type':'user','is_array':true}}}}",
                "{'dictionary':{'attributes':{'id':{'name':'Identifier'}}}}");
        write("objects/user", "{'user':{'name':'User','attributes':{'name':{},'nick':{}}}}", "{}");
        write("objects/admin", "{'admin':{'name':'Admin','extends':'user','attributes':{'level':{}}}}", "{}");
        write("events", "{'base':{'name':'Base','attributes':{'id':{},'name':{}}}}", "{}");
        // The enums use two forms, an object with a name ('Open') and a bare string ('Close');
        // 'extra' has no dictionary entry.
        write("events/network", "{'network':{'name':'Network','type_id':3,'parent':'base','attributes':{"
                + "'id':{'enum':{'1':{'name':'Open'},'2':'Close'}},'event_id':{'enum':{}},'flags':{'enum':{'1':'A'}},"
                + "'admin':{},'users':{},'severity':{},'extra':{}}}}", "{}");
    }

    @Test
    void translatesEnumsAndNames() throws Exception {
        final Schema schema = new Schema(dir);
        final Map<String, Object> event = json("{'type_id':3,'id':1,'flags':[1,5],'other':'x','severity':2,'extra':5,"
                + "'admin':{'name':'root','level':2},'users':[{'name':'u'}]}");

        // type_id 3 selects the Network class; flag 5 has no enum entry and comes back as the
        // string 'null', while 'other' (not a class attribute) and 'extra' pass through unchanged.
        assertEquals(json("{'type_id':'Network','id':'Open','flags':['A','null'],'other':'x','severity':'High','extra':5,"
                + "'admin':{'name':'root','level':2},'users':[{'name':'u'}]}"), schema.translate(event));
        // en.json wins over the dictionary, so id becomes 'Identifier' rather than 'Id', and keys
        // inside nested admin and users objects are renamed too.
        assertEquals(json("{'Type':'Network','Identifier':'Open','Flags':['A','null'],'other':'x','Severity':'High','extra':5,"
                + "'Admin':{'Name':'root','Level':2},'Users':[{'Name':'u'}]}"), schema.translate(event, Schema.TranslateNames));
        // Type_id 9 matches no class, so its key and value stay as they are, yet id is still
        // renamed.
        assertEquals(json("{'type_id':9,'Identifier':1}"), schema.translate(json("{'type_id':9,'id':1}"), Schema.TranslateNames));
        // The expected text pairs the Network class name with the 'Close' entry under key 2 in the
        // class's id enum.
        assertEquals("Network: Close", schema.translateEventId(3002));
    }

    @Test
    void verboseWrapsEachKnownValue() throws Exception {
        final Schema schema = new Schema(dir, Schema.TranslateVerbose);

        // The id description is not emitted, 'extra' falls back to its own key with a null type,
        // and 'other' stays bare because the class lacks it.
        assertEquals(json("{'type_id':{'_name':'Type','_type':'integer','_value':3,'_enum':'Network'},"
                        + "'id':{'_name':'Identifier','_type':'integer','_value':1,'_enum':'Open'},"
                        + "'flags':{'_name':'Flags','_type':'integer','_value':[1],'_enum':['A']},"
                        + "'admin':{'_name':'Admin','_type':'object','_value':{'level':{'_name':'Level','_type':'integer','_value':2}}},"
                        + "'extra':{'_name':'extra','_type':null,'_value':5},'other':'x'}"),
                schema.translate(json("{'type_id':3,'id':1,'flags':[1],'admin':{'level':2},'extra':5,'other':'x'}"), Schema.TranslateVerbose));
    }

    @Test
    void refusesAnInvalidPath() {
        assertThrows(IllegalArgumentException.class, () -> new Schema(dir.resolve("missing")));
    }
}
