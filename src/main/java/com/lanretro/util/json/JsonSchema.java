package com.lanretro.util.json;

import com.lanretro.lib.crypto.CryptoHelp;
import com.lanretro.lib.crypto.CryptoTools;
import com.lanretro.lib.crypto.DecryptionException;
import com.lanretro.lib.flex.FlexUtils;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.parser.InvalidExpressionException;
import com.lanretro.lib.parser.Parser;
import com.lanretro.lib.util.Lists;
import com.lanretro.lib.util.Localhost;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.Uuid;
import com.lanretro.util.app.InvalidConfigException;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility class to validate JSON data given a JSON schema, and to generate a new data for a JSON schema.
 */
public final class JsonSchema {
    private static final Logger logger = LoggerFactory.getLogger(JsonSchema.class);

    /**
     * All the attributes and their properties under a parent.
     */
    public static final String Attributes = "attributes";

    private static final String DefaultValue = "default";

    private static final String InvalidExpressionError = "%s contains invalid expression: %s";
    private static final String InvalidCharactersError = "%s contains invalid characters: %s";

    /**
     * A set of valid data types.
     */
    private static final Set<String> ValidTypes = new HashSet<>();

    /**
     * A regex pattern to validate a file name. It restricts the first character to be a letter, a digit or an
     * underscore, so a file name cannot start with a dot (.), and only allows a limited set of special characters.
     */
    final static Pattern ValidFileName = Pattern.compile("^[\\pL0-9_]+[\\pL0-9 ~!@#%&*\\-._]*$");

    /**
     * A regex pattern to validate a path name. It is just a path name without redundant separators and without any
     * directory navigation elements, i.e. ".." and ".". Note that the actual path is not validated. Non-existent files
     * and directories are acceptable.
     */
    final static Pattern ValidPathName = Pattern.compile("^[\\pL0-9_]+[\\pL0-9 ~!@#%&*\\-./_]*$");

    /**
     * Regex pattern to validate an IPv4 address.
     */
    final static Pattern ValidIpAddress = Pattern.compile("^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$");

    /**
     * Regex pattern to validate a hostname.
     */
    final static Pattern ValidHostName = Pattern.compile("^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-]*[A-Za-z0-9])$");

    static {
        ValidTypes.add("string");
        ValidTypes.add("boolean");
        ValidTypes.add("integer");
        ValidTypes.add("datetime");
        ValidTypes.add("object");
    }

    /**
     * Suppress default constructor for noninstantiability
     */
    private JsonSchema() {
    }

    /**
     * Validate a given data with a given JSOn schema.
     *
     * @param schema
     * @param data
     *
     * @return list of attribute names (full name) that would be missing. Empty if no name.
     */
    public static final List<String> validate(final Map<String, Object> schema, final Map<String, Object> data) throws InvalidConfigException, IllegalValueException {
        try {
            // A cast in the recursive walk that meets a value of the wrong shape surfaces here as
            // InvalidConfigException.
            return validate(schema, null, data, new ArrayList<String>());
        } catch (ClassCastException ex) {
            throw new InvalidConfigException("Invalid data: " + ex.getMessage());
        }
    }

    private static final List<String> validate(final Map<String, Object> schema, final String parent, final Map<String, Object> data, final List<String> list) throws IllegalValueException {
        final Map<String, Object> attributes = Message.cast(schema.get(Attributes));
        for (Map.Entry<String, Object> e : attributes.entrySet()) {
            final String key = e.getKey();
            final Object value = e.getValue();

            // Dotted path used in reports, e.g. parent "servers[0]" and key "port" give
            // "servers[0].port".
            final String fullName = parent == null ? key : parent + '.' + key;

            final Map<String, Object> attribute = Message.cast(value);
            final String name = (String) attribute.getOrDefault("name", fullName);
            final String type = getType(attribute);
            final boolean required = isRequired(attribute);
            // getType turns a missing type into the string "null", and both this log and the next
            // one fire for it.
            if ("null".equals(type)) {
                logger.error("Schema: {} does not have data type.", fullName);
            }

            // An unknown or missing type is only logged. The switch below has no case for it, nor
            // for "boolean" or "datetime", so such values pass unchecked.
            if (!ValidTypes.contains(type)) {
                logger.error("Schema: {} has invalid data type: {}.", fullName, type);
            }

            // Looked up by the plain key, because data is the map at the current nesting level.
            final Object val = data.get(key);
            if (val != null) {
                if (isArray(attribute)) {
                    if (val instanceof Collection) {
                        final Collection<?> array = Message.cast(val);
                        // An empty array counts as missing only when required; otherwise it is
                        // accepted.
                        if (Lists.isEmpty(array)) {
                            if (required) {
                                list.add(fullName);
                            }
                        } else if (attribute.get(Attributes) instanceof Map) {
                            int i = 0;
                            for (Object item : array) {
                                validate(attribute, fullName + '[' + i + ']', Message.cast(item), list);
                                ++i;
                            }
                        } else {
                            // If this is an array of simple types, each value must be a simple type, can be null, but not a Map
                            int i = 0;
                            for (Object item : array) {
                                // A null element passes, because instanceof is false for null.
                                if (item instanceof Map)
                                    throw new IllegalValueException(String.format("Invalid array element: %s[%d] is not a simple type.", name, i), fullName);
                                ++i;
                            }
                        }
                        // Array elements are not checked against type, max_len or pattern; only
                        // the element shape is checked above.
                        continue;
                    }
                    throw new IllegalValueException(String.format("%s contains invalid data type: %s", name, val.getClass()), fullName);
                }

                // else not an array
                switch (type) {
                    case "object":
                        validate(attribute, fullName, Message.cast(val), list);
                        break;
                    case "string": {
                        // Check length and guardrail.
                        final String v = String.valueOf(val);
                        // check max length if applicable.
                        final int maxLen = (Integer) attribute.getOrDefault("max_len", Integer.MAX_VALUE);
                        if (v.length() > maxLen) {
                            throw new IllegalValueException(String.format("%s contains invalid value: %s. It must be no longer than %d characters.", name, val, maxLen), fullName);
                        }

                        final String subtype = (String) attribute.get("subtype");
                        // A filter is checked only by parsing it; any pattern on the same
                        // attribute is ignored.
                        if ("filter".equals(subtype)) {
                            try {
                                Parser.parse(v);
                            } catch (InvalidExpressionException ex) {
                                throw new IllegalValueException(String.format(InvalidExpressionError, name, val), fullName, ex);
                            }
                        } else {
                            final String pattern = (String) attribute.get("pattern");
                            if (pattern != null) {
                                switch (pattern) {
                                    case "file_name":
                                        // The regex runs first; Paths.get then rejects names the
                                        // platform's file system cannot hold.
                                        if (ValidFileName.matcher(v).matches()) {
                                            // filesystem test
                                            try {
                                                Paths.get(v);
                                            } catch (InvalidPathException ex) {
                                                throw new IllegalValueException(String.format(InvalidCharactersError, name, v), fullName, ex);
                                            }
                                        } else {
                                            throw new IllegalValueException(String.format(InvalidCharactersError, name, v), fullName);
                                        }
                                        break;

                                    case "path_name":
                                        try {
                                            // Comparing with the normalized form rejects "." and
                                            // ".." segments and redundant separators: "a//b"
                                            // normalizes to "a/b" and "a/../b" to "b", so neither
                                            // matches. The regex already stops a leading "/" or
                                            // ".".
                                            if (!ValidPathName.matcher(v).matches() || !v.equals(Paths.get(v).normalize().toString()))
                                                throw new IllegalValueException(String.format(InvalidCharactersError, name, v), fullName);
                                        } catch (InvalidPathException ex) {
                                            throw new IllegalValueException(String.format(InvalidCharactersError, name, v), fullName, ex);
                                        }
                                        break;

                                    case "host_name": {
                                        // check if localhost or current device is allowed.
                                        final boolean blockLocalhost = Boolean.FALSE.equals(attribute.get("localhost"));
                                        if (blockLocalhost) {
                                            try {
                                                // With blocking on, the value must resolve now: a
                                                // name that does not resolve is rejected as invalid.
                                                final InetAddress address = InetAddress.getByName(v);
                                                if (address.isLoopbackAddress())
                                                    throw new IllegalValueException(String.format("%s contains invalid value: %s. It cannot be the loopback address.", name, val), fullName);

                                                for (InetAddress localAddress : Localhost.getInetAddresses()) {
                                                    if (address.equals(localAddress))
                                                        throw new IllegalValueException(String.format("%s contains invalid value: %s. It cannot be its own hostname or IP address.", name, val), fullName);
                                                }
                                            } catch (UnknownHostException | SocketException ex) {
                                                throw new IllegalValueException(String.format("%s contains an invalid value: %s.", name, val), fullName, ex);
                                            }
                                        }

                                        // Check that it looks like a hostname or an IP address.
                                        if (!ValidIpAddress.matcher(v).matches() && !ValidHostName.matcher(v).matches())
                                            throw new IllegalValueException(String.format("%s contains an invalid hostname or IP address: %s.", name, val), fullName);
                                        break;
                                    }

                                    case "amqp_name":
                                        // AMQP reserves names starting with "amq." for the
                                        // broker's own objects.
                                        if (v.startsWith("amq.")) {
                                            throw new IllegalValueException(String.format("%s contains invalid value: %s. The 'amq.' is reserved.", name, val), fullName);
                                        }
                                        break;
                                    default:
                                        // Any other pattern is a regex that must match the whole
                                        // value, and it is compiled on each call.
                                        if (!Pattern.matches(pattern, v)) {
                                            throw new IllegalValueException(String.format("%s contains invalid value: %s", name, val), fullName);
                                        }
                                }
                            }
                        }
                        break;
                    }
                    case "integer":
                        // Only Integer is accepted; a Long or a numeric string is rejected.
                        if (val instanceof Integer) {
                            final Object range = attribute.get("range");
                            if (range instanceof List) {
                                final List<Integer> bounds = (List<Integer>) range;
                                final int v = (Integer) val;
                                if (bounds.size() == 2) {
                                    // The range is inclusive: [1, 65535] accepts both 1 and 65535.
                                    // A range of any other size is only logged and the value
                                    // accepted.
                                    if (v < bounds.get(0) || v > bounds.get(1))
                                        throw new IllegalValueException(String.format("%s contains invalid number: %s. It is outside the range: %s.", name, val, range), fullName);
                                } else {
                                    logger.error("Schema: {} has invalid range: {}.", fullName, range);
                                }
                            }
                        } else {
                            throw new IllegalValueException(String.format("%s contains invalid value: %s. It must be an integer value.", name, val), fullName);
                        }
                        break;
                }
            } else if (required && !attribute.containsKey(DefaultValue)) {
                list.add(fullName);
            }
        }
        // This is the same list that was passed in; nested calls add to it.
        return list;
    }

    /**
     * Create a JSON data Map from a JSON schema and JSON data.
     * THe schema is used to qualify the data and to do some data conversion.
     *
     * @param schema
     * @param data
     *
     * @return
     *
     * @throws InvalidConfigException thrown when an attribute is not defined in both a schema and a default value.
     */
    public static final Map<String, Object> create(final Map<String, Object> schema, final Map<String, Object> data) throws InvalidConfigException {
        try {
            // LinkedHashMap keeps the schema's attribute order in the output.
            return create(schema, data, new LinkedHashMap<String, Object>());
        } catch (ClassCastException ex) {
            throw new InvalidConfigException("Invalid data: " + ex.getMessage(), ex);
        }
    }

    private static final Map<String, Object> create(final Map<String, Object> schema, final Map<String, Object> data, final Map<String, Object> map) throws InvalidConfigException {
        final Map<String, Object> attributes = Message.cast(schema.get(Attributes));
        // Only schema attributes and encryption markers reach the output; other keys in data are
        // dropped.
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            final String key = entry.getKey();
            final Map<String, Object> attribute = Message.cast(entry.getValue());

            final boolean required = isRequired(attribute);
            // containsKey means a key present with a null value counts as given: no default is
            // applied, and for an array or object attribute null is rejected as invalid.
            if (data.containsKey(key)) {
                final Object val = data.get(key);
                final String type = getType(attribute);
                if (isArray(attribute)) {
                    // This requires a List, whereas validate accepts any Collection.
                    if (val instanceof List) {
                        final List<?> array = (List<?>) val;
                        if (array.isEmpty() && required)
                            throw new InvalidConfigException("Empty array: " + key);

                        if (attribute.get(Attributes) instanceof Map) {
                            final List<Object> list = new ArrayList<>(array.size());
                            for (Object o : array) {
                                list.add(create(attribute, Message.cast(o), new LinkedHashMap<>()));
                            }
                            map.put(key, list);
                        } else {
                            // Arrays of simple values are stored as given, without conversion.
                            map.put(key, array);
                        }
                    } else {
                        throw new InvalidConfigException("Invalid array: " + key);
                    }
                } else if (isObject(type)) {
                    if (val instanceof Map) {
                        final Map<String, Object> m = create(attribute, Message.cast(val), new LinkedHashMap<>());
                        // If the object is empty, then put it into the final map only if it is not required
                        if (!m.isEmpty() || !required) {
                            map.put(key, m);
                        } else {
                            throw new InvalidConfigException("Empty object: " + key);
                        }
                    } else {
                        throw new InvalidConfigException("Invalid object: " + key);
                    }
                } else if (isEncrypted(attribute)) {
                    // This is a special case. We will convert plain text password into encrypted text in
                    // the final map -- and note it by injecting the is-encrypted key into the final map.
                    if (val instanceof String) {
                        try {
                            // A value that already decrypts is kept as is; anything else is
                            // treated as plain text and encrypted, so running create twice does
                            // not encrypt twice.
                            CryptoTools.decryptFromString((String) val);
                            map.put(key, val);
                        } catch (DecryptionException ex) {
                            // store the encoded version.
                            // all passwords should be stored in an encrypted form.
                            map.put(key, CryptoTools.encryptToString((String) val));
                        }
                        // The marker is set on both branches. A non-string value gets neither the
                        // value nor the marker.
                        map.put(CryptoHelp.toIsEncryptedKey(key), true);
                    } else {
                        logger.warn("Attempt to encrypt non-string value; key: {}, actual type: {}", key, FlexUtils.simpleType(val));
                    }
                } else {
                    map.put(key, val);
                }
            } else {
                // A default is applied even when it is null; a required attribute with no default
                // is an error.
                if (attribute.containsKey(DefaultValue)) {
                    map.put(key, attribute.get(DefaultValue));
                } else if (required) {
                    throw new InvalidConfigException("Missing required attribute: " + key);
                }
            }
        }
        return map;
    }

    /**
     * Generate a map for a schema to demonstrate how an actual data map would look like. Showing how data value would
     * be propagated.
     *
     * @param schema
     *
     * @return a map based on the given schema.
     */
    public static final Map<String, Object> generate(final Map<String, Object> schema) throws InvalidConfigException {
        try {
            return Maps.b(generate(schema, new LinkedHashMap<>())).p("uuid", Uuid.create().toString()).p("name", schema.get("name"));
        } catch (ClassCastException ex) {
            throw new InvalidConfigException("Invalid schema: " + ex.getMessage(), ex);
        }
    }

    private static final Map<String, Object> generate(final Map<String, Object> schema, final Map<String, Object> data) {
        final Map<String, Object> attributes = Message.cast(schema.get(Attributes));
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            final String key = entry.getKey();
            final Map<String, Object> attribute = Message.cast(entry.getValue());
            final String type = getType(attribute);

            if (isArray(attribute)) {
                if (attribute.get(Attributes) instanceof Map) {
                    // An array of objects is shown with one sample element.
                    data.put(key, Collections.singletonList(generate(attribute, new LinkedHashMap<>())));
                } else {
                    generate(data, key, attribute);
                }
            } else if (isObject(type)) {
                data.put(key, generate(attribute, new LinkedHashMap<>()));
            } else {
                generate(data, key, attribute);
            }
        }
        return data;
    }

    private static void generate(final Map<String, Object> data, final String name, final Map<String, Object> attribute) {
        // A default wins even when null. A required attribute without one gets a placeholder such
        // as "--> integer" or "--> [string]"; an optional one is left out.
        if (attribute.containsKey(DefaultValue))
            data.put(name, attribute.get(DefaultValue));
        else if (isRequired(attribute))
            if (isArray(attribute))
                data.put(name, "--> [" + getType(attribute) + "]");
            else
                data.put(name, "--> " + getType(attribute));
    }

    private static final String getType(final Map<String, Object> attribute) {
        // A missing type becomes the string "null".
        return String.valueOf(attribute.get("type"));
    }

    /**
     * Test if a given attribute is an array or not.
     *
     * @param attribute
     *
     * @return true if it is an array; otherwise, false.
     */
    private static final boolean isArray(final Map<String, Object> attribute) {
        // Only Boolean true counts; the string "true" does not.
        return Boolean.TRUE.equals(attribute.get("is_array"));
    }

    /**
     * Test if a given type is an object.
     *
     * @param type
     *
     * @return true if it is an object; otherwise, false.
     */
    private static final boolean isObject(final String type) {
        // This is case-insensitive, whereas the switch in validate matches "object" exactly.
        return "object".equalsIgnoreCase(type);
    }

    /**
     * Test if a given attribute is required or not.
     *
     * @param attribute
     *
     * @return true if it is required; otherwise, false.
     */
    private static final boolean isRequired(final Map<String, Object> attribute) {
        // Any value other than "required", in any case, including an absent one, means optional.
        return "required".equalsIgnoreCase(String.valueOf(attribute.get("requirement")));
    }

    private static boolean isEncrypted(final Map<String, Object> attribute) {
        // An explicit Boolean wins, so false turns off encryption even for a password subtype.
        final Object encrypted = attribute.get("is_encrypted");
        if (encrypted instanceof Boolean)
            return (Boolean) encrypted;

        // If not specified, use subtype.
        return "password".equals(attribute.get("subtype"));
    }
}
