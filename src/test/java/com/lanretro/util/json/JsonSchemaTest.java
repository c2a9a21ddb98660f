/*
 * Checks JSON schema handling: validate reports missing required attributes and refuses bad
 * values, create builds a config with defaults, filtering and encrypted passwords, and generate
 * writes a sample config.
 */
package com.lanretro.util.json;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanretro.lib.crypto.CryptoTools;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.parser.JsonParser;
import com.lanretro.util.app.InvalidConfigException;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsonSchemaTest
{
    @TempDir
    static Path dir;

    @BeforeAll
    static void keyFile(){
        // Points the key file property at the temporary directory before any test runs, so
        // encrypting passwords uses a key there.
        System.setProperty("lanretro.keyfile", dir.resolve("key").toString());
    }

    private static Map<String, Object> json(String text) throws Exception {
        // Single quotes become double quotes so the schemas read easily; an escaped \' becomes \"
        // inside a JSON string, as in the filter below.
        return Message.cast(JsonParser.parse(text.replace('\'', '"')));
    }

    /**
     * One attribute for each kind of check: length, named patterns, regex, filter syntax, range,
     * required with default, arrays and nested objects.
     */
    private static final String Validated = "{'attributes':{"
            + "'name':{'type':'string','requirement':'required','max_len':5},"
            + "'file':{'type':'string','pattern':'file_name'},"
            + "'path':{'type':'string','pattern':'path_name'},"
            + "'host':{'type':'string','pattern':'host_name'},"
            + "'remote':{'type':'string','pattern':'host_name','localhost':false},"
            + "'queue':{'type':'string','pattern':'amqp_name'},"
            + "'code':{'type':'string','pattern':'[A-Z]{3}'},"
            + "'filter':{'type':'string','subtype':'filter'},"
            + "'port':{'type':'integer','range':[1,65535]},"
            + "'retries':{'type':'integer','requirement':'required','default':3},"
            + "'tags':{'type':'string','is_array':true},"
            + "'servers':{'type':'object','is_array':true,'attributes':{'port':{'type':'integer','requirement':'required'}}},"
            + "'opt':{'type':'object','attributes':{'x':{'type':'string','requirement':'required'}}}}}";

    @Test
    void validateListsMissingNestedAttributes() throws Exception {
        final Map<String, Object> data = json("{'file':'a.txt','path':'a/b','host':'localhost','queue':'q','code':'ABC',"
                + "'filter':'a == 1 && b != \\'x\\'','port':65535,'tags':['t',null],'servers':[{'port':1},{}],'opt':{}}");

        // Missing paths are listed with array index and dot notation; retries is required but has
        // a default, so it is not missing, and the null in tags is accepted.
        assertEquals(List.of("name", "servers[1].port", "opt.x"), JsonSchema.validate(json(Validated), data));
    }

    @Test
    void validateRefusesIllegalValues() throws Exception {
        final Map<String, Object> schema = json(Validated);
        // Each value breaks one rule: name over 5 characters, a hidden file, a path with "..", bad
        // host characters, localhost where it is refused, an amq. queue, lowercase code, an
        // unfinished filter, port 0 below the range, and an object in a string array.
        final Map<String, Object> bad = json("{'name':'toolong','file':'.hidden','path':'a/../b','host':'bad_host!',"
                + "'remote':'localhost','queue':'amq.x','code':'abc','filter':'a ==','port':0,'tags':[{'a':1}]}");
        for (Map.Entry<String, Object> e : bad.entrySet()) {
            // Each bad value is paired with a valid name, so the exception's name must be that of
            // the bad key.
            final Map<String, Object> data = new HashMap<>(Map.of("name", "n"));
            data.put(e.getKey(), e.getValue());
            assertEquals(e.getKey(), assertThrows(IllegalValueException.class, () -> JsonSchema.validate(schema, data)).asMap().get("name"));
        }
        // 80 is in range, but as a Long it is refused for an integer attribute.
        assertThrows(IllegalValueException.class, () -> JsonSchema.validate(schema, Map.of("name", "n", "port", 80L)));

        final IllegalValueException e = assertThrows(IllegalValueException.class, () -> JsonSchema.validate(schema, Map.of("name", "n", "filter", "a ==")));
        // asMap holds the message, the attribute name and the cause's message, and toString prints
        // that same map.
        assertEquals(Map.of("message", "filter contains invalid expression: a ==", "name", "filter", "cause", e.getCause().getMessage()), e.asMap());
        assertEquals(e.asMap().toString(), e.toString());
    }

    /**
     * name is needed by generate; host, tags and db are required, port has a default and password
     * is encrypted.
     */
    private static final String Created = "{'name':'db','attributes':{"
            + "'host':{'type':'string','requirement':'required'},"
            + "'port':{'type':'integer','default':80},"
            + "'password':{'type':'string','subtype':'password'},"
            + "'tags':{'type':'string','is_array':true,'requirement':'required'},"
            + "'servers':{'type':'object','is_array':true,'attributes':{'url':{'type':'string','requirement':'required'}}},"
            + "'db':{'type':'object','requirement':'required','attributes':{'user':{'type':'string'}}}}}";

    @Test
    void createAppliesDefaultsAndEncryptsPasswords() throws Exception {
        final Map<String, Object> schema = json(Created);
        final Map<String, Object> config = JsonSchema.create(schema,
                json("{'host':'h','password':'secret','tags':['t'],'db':{'user':'u','other':1},'extra':1}"));

        // Keys follow schema order, not input order; the port default is added, password is
        // followed by password_is_encrypted, and unknown keys such as extra and db.other are
        // dropped.
        assertEquals(List.of("host", "port", "password", "password_is_encrypted", "tags", "db"), List.copyOf(config.keySet()));
        assertEquals(80, config.get("port"));
        assertEquals(Map.of("user", "u"), config.get("db"));
        assertNotEquals("secret", config.get("password"));
        assertEquals("secret", CryptoTools.decryptFromString((String) config.get("password")));
        // Running create on its own output gives an equal map, so an already encrypted password
        // passes through unchanged.
        assertEquals(config, JsonSchema.create(schema, config));
    }

    @Test
    void createRefusesMissingEmptyOrInvalidValues() throws Exception {
        final Map<String, Object> schema = json(Created);
        // Each input breaks exactly one rule, and its message names the attribute.
        final Map<String, String> errors = Map.of(
                "{'tags':['t'],'db':{'user':'u'}}", "Missing required attribute: host",
                "{'host':'h','tags':[],'db':{'user':'u'}}", "Empty array: tags",
                "{'host':'h','tags':['t'],'db':{}}", "Empty object: db",
                "{'host':'h','tags':'t','db':{'user':'u'}}", "Invalid array: tags",
                "{'host':'h','tags':['t'],'db':'u'}", "Invalid object: db");
        for (Map.Entry<String, String> e : errors.entrySet())
            assertEquals(e.getValue(), assertThrows(InvalidConfigException.class, () -> JsonSchema.create(schema, json(e.getKey()))).getMessage());
    }

    @Test
    void generateShowsDefaultsAndPlaceholders() throws Exception {
        final Map<String, Object> generated = JsonSchema.generate(json(Created));

        // The uuid differs on every run, so it is checked as a valid UUID and removed before the
        // comparison.
        assertDoesNotThrow(() -> UUID.fromString((String) generated.remove("uuid")));
        // Required attributes without a default show "--> type" placeholders, defaults appear as
        // values, object arrays show one sample element, db has only optional attributes so it is
        // empty, password is left out, and the schema name is copied in.
        assertEquals(json("{'host':'--> string','port':80,'tags':'--> [string]','servers':[{'url':'--> string'}],'db':{},'name':'db'}"), generated);
    }
}
