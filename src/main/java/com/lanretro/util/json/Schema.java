/*
 * Loads an event schema from a directory tree into nested maps and uses it to rewrite event
 * records. The constructor reads event types first, then the attribute dictionary and the object
 * definitions, and optimize joins them. Joining merges parents into children, fills attribute
 * definitions from the dictionary, attaches object definitions to object-typed attributes and
 * drops types without a type_id. Each schema.json and en.json pair is stripped of descriptive
 * fields and deep-merged, with the language file winning. After loading, translate picks a type by
 * the record's type_id, falling back to base, and rewrites the record in compact or verbose form.
 */
package com.lanretro.util.json;

import com.lanretro.lib.event.Normalizer;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Maps;

import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Schema {

  private static final Logger logger = LoggerFactory.getLogger(Schema.class);

  /**
   * Every schema directory read here holds both files, and the second is merged over the first.
   */
  private static final String SchemaFilename = "schema.json";
  private static final String LanguageFilename = "en.json";
  private static final String DictionaryDir = "dictionary";
  private static final String ObjectsDir = "objects";
  private static final String EventsDir = "events";

  private static final String DictionaryKey = "dictionary";
  private static final String ObjectParent = "extends";
  private static final String TypeParent = "parent";
  private static final String EnumValue = "enum";
  private static final String Attributes = "attributes";
  private static final String BaseEventType = "base";

  private static final String AttributeName = "name";
  private static final String AttributeType = "type";
  /**
   * This string is both the dictionary type that marks an object reference and the key under which
   * resolveObjects stores the referenced object definition on an attribute.
   */
  private static final String TypeObject = "object";
  private static final String TypeList = "is_array";

  /**
   * Dictionary field that gives, for an object-typed attribute, the key of its definition in the
   * objects map.
   */
  private static final String ObjectName = "object_type";

  // Event types.
  private final Map<String, Map<String, Object>> types;

  /** Class constructor. */
  @SuppressWarnings (value = "unchecked")
  public Schema(Path path) {
    // Makes TranslateNone the mode used by translate(Map).
    this(path, TranslateNone);
  }

  /**
   * Deep merge where dst wins: nested maps are merged key by key and other values are replaced.
   * For example, src {a:{x:1,y:2}} and dst {a:{y:3}} give {a:{x:1,y:3}}.
   */
  private static final Map<String, Object> mergeSchemaData(
      Map<String, ?> src, Map<String, ?> dst) {
    // The copy is shallow at each level, so nested maps from src that dst does not touch are
    // shared, not cloned.
    Map<String, Object> map = new HashMap<>(src);
    dst.forEach((key, v2) -> {
      Object v1 = src.get(key);
      if ((v1 instanceof Map) && (v2 instanceof Map)) {
        map.put(key, mergeSchemaData((Map<String, ?>) v1, (Map<String, ?>) v2));
      } else {
        if (v2 != null) {
          map.put(key, v2);
        } else {
          // An explicit null in dst deletes the key from the result.
          map.remove(key);
        }
      }
    });
    return map;
  }

  /**
   * Reads dictionary/schema.json and dictionary/en.json, merges them and returns the attribute
   * definitions keyed by attribute name. The merged file is expected to have a dictionary map that
   * holds an attributes map.
   */
  static Map<String, Map<String, Object>> readDictionary(Path dir)
      throws IOException {
    Path path = dir.resolve(DictionaryDir);
    final Map<String, Object> dictionary = mergeSchemaData(
        removeSomeFields(readJsonFile(path, SchemaFilename)),
        removeSomeFields(readJsonFile(path, LanguageFilename)));
    // Only dictionary.attributes is returned, keyed by attribute name. Its enums fill attributes
    // that were already cleaned up, so they are cleaned up here too.
    cleanUpEnums(Message.cast(dictionary.get(DictionaryKey)));
    return Message.cast(Maps.getIn(dictionary, new String[] {DictionaryKey, Attributes}));
  }

  /**
   * Each subdirectory of objects holds one schema and language pair. The merged top-level entries,
   * object key to definition, are collected into one map.
   */
  @SuppressWarnings (value = "unchecked")
  static Map<String, Map<String, Object>> readObjects(Path dir) throws IOException {
    Path path = dir.resolve(ObjectsDir);
    Map<String, Map<String, Object>> objects = new HashMap<>(32);
    try (DirectoryStream<Path> paths = Files
        .newDirectoryStream(path, candidate -> Files.isDirectory(candidate))) {
      for (Path p : paths) {
        // name only feeds the log. The map is keyed by the JSON's top-level keys, so a later
        // directory replaces an earlier object with the same key.
        String name = p.getFileName().toString().intern();
        logger.info("Reading object: {}", name);
        try {
          objects.putAll(
              Message.cast(mergeSchemaData(
                  removeSomeFields(readJsonFile(p, SchemaFilename)),
                  removeSomeFields(readJsonFile(p, LanguageFilename)))));
        } catch (IOException e) {
          logger.warn("Unable to read object directory: {}", p, e);
          throw e;
        }
      }
    } catch (DirectoryIteratorException ex) {
      // Iteration failures arrive wrapped, and the underlying IOException is rethrown so the
      // constructor handles a single exception type.
      IOException cause = ex.getCause();
      logger.warn("Unable to scan the objects directory: {}", dir, cause);
      throw cause;
    }
    // This runs only after every directory is read, so a parent can be found whatever the scan
    // order. A child gets the parent's attributes as they stand at that moment, and its own
    // attributes are never overwritten.
    objects.values().forEach((value) -> {
      // remove takes extends out of the definition so it does not remain as an object field.
      String parent = (String) value.remove(ObjectParent);
      if (parent != null) {
        copyObjectAttributes(objects.get(parent), value);
      }
      cleanUpEnums(value);
    });
    return objects;
  }

  /**
   * Reads one event type per directory under events and keys each by its type_id string, or by its
   * name when it has none.
   */
  @SuppressWarnings (value = "unchecked")
  static Map<String, Map<String, Object>> readEventTypes(Path dir) throws IOException {
    Path path = dir.resolve(EventsDir);
    final Map<String, Map<String, Object>> events = new HashMap<>(512);
    // preVisitDirectory fires for the events directory itself as well as for every directory below
    // it, so the root is read as a type too.
    Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult preVisitDirectory(Path p, BasicFileAttributes attrs)
          throws IOException {
        String name = p.getFileName().toString();
        logger.info("Reading type: {}", name);
        try {
          Map<String, Object> schema = readJsonFile(p, SchemaFilename);
          // The schema file is expected to hold one top-level key, the type name, whose value is
          // the definition.
          Map.Entry<String, Map<String, Object>> entry = getEventType(schema);
          String typeName = entry.getKey();
          String typeID = typeID(entry.getValue());
          // A type_id of 3 becomes the key "3", which matches the string lookup done in translate.
          // Types without an id, such as base, keep their name.
          String typeKey = (typeID != null) ? typeID : typeName;
          Map<String, Object> data = Message.cast(mergeSchemaData(removeSomeFields(schema),
              removeSomeFields(readJsonFile(p, LanguageFilename)))
                  .get(typeName));
          // This runs on the merged definition, so the type_id enum it adds is not stripped or
          // overridden by the language file.
          addTypeID(typeID, data);
          events.put(typeKey, data);
        } catch (IOException e) {
          logger.warn("Unable to read events directory: {}", p, e);
          throw e;
        }
        return FileVisitResult.CONTINUE;
      }
    });
    return events;
  }

  /** Public API. */

  public static final int TranslateNone = 0;
  /**
   * TranslateNames also renames attributes to their friendly names, and TranslateVerbose wraps
   * each known attribute in a descriptor map. On the compact path, enum and object values are
   * translated in every mode, TranslateNone included.
   */
  public static final int TranslateEnums = 1;
  public static final int TranslateNames = 2;
  public static final int TranslateVerbose = 3;

  /**
   * These are the descriptor keys used in verbose mode. _enum is present only when an enum name
   * was found.
   */
  private static final String TranslatedName = "_name";
  private static final String TranslatedType = "_type";
  private static final String UntranslatedValue = "_value";
  private static final String TranslatedValue = "_enum";

  private final int translate;

  /**
   * Throws IllegalArgumentException when path is not a directory or when any schema file fails to
   * load.
   */
  public Schema(Path path, int translate) {
    if (Files.isDirectory(path)) {
      try {
        types = readEventTypes(path);
        // types must be assigned before optimize, which reads and rewrites it in place. The
        // dictionary and objects maps are read only to feed optimize and are not kept.
        optimize(readDictionary(path), readObjects(path));
      } catch (IOException e) {
        throw new IllegalArgumentException("Unable to load the schema files from: " + path, e);
      }
    } else {
      throw new IllegalArgumentException("Invalid schema path: " + path);
    }
    this.translate = translate;
  }

  public Map<String, Object> translate(Map<String, Object> data) {
    return translate(data, translate);
  }

  /**
   * Returns a new map, or data itself when neither the record's type nor base is known. Only
   * TranslateVerbose selects the descriptor form; every other value takes the compact path.
   */
  public Map<String, Object> translate(Map<String, Object> data, int translate) {
    Object typeID = data.get("type_id");
    if (typeID != null) {
      Map<String, Object> type = findEventType(typeID.toString());
      if (translate == TranslateVerbose) {
        return translateEvent(data, type);
      } else {
        return translateEvent(data, type, translate);
      }
    } else {
      Map<String, Object> type = findEventType(BaseEventType);
      if (translate == TranslateVerbose) {
        return translateEvent(data, type);
      } else {
        return translateEvent(data, type, translate);
      }
    }
  }

  /**
   * Splits a combined id. For example, 3001 gives type_id 3 and id 1, each is replaced by its enum
   * name if known, and the result is "name: name". Unknown parts stay numeric, for example "3: 1".
   */
  public final String translateEventId(Integer id) {
    if (id != null) {
      Map<String, Object> map = new HashMap<>(2);
      map.put("type_id", id / 1000);
      map.put("id", id % 1000);
      // TranslateEnums keeps the keys type_id and id unchanged, and makeEventIdDesc reads them by
      // those keys. TranslateNames would rename them.
      return makeEventIdDesc(translate(map, TranslateEnums));
    }
    return null;
  }

  private static final String makeEventIdDesc(Map<String, Object> map) {
    return map.get("type_id") + ": " + map.get("id");
  }

  /**
   * Falls back to base for unknown ids. That can still be null, in which case the translateEvent
   * methods return the record unchanged.
   */
  Map<String, Object> findEventType(String typeID) {
    Map<String, Object> type = types.get(typeID);
    if (type != null) {
      logger.info("Translating event type: {}", typeID);
    } else {
      logger.warn("Event type '{}' not found, using the base event type", typeID);
      type = types.get(BaseEventType);
    }
    return type;
  }

  @Override
  public String toString() {
    return Json.format(types);
  }

  public String toString(String typeID) {
    return Json.format(types.get(typeID));
  }

  /** Private methods. */

  private static final String eventId(Integer typeId, Integer id) {
    // The result is a key of the event_id enum, and translateEvent looks values up with
    // value.toString(), so the two must produce the same string form.
    return String.valueOf(Normalizer.eventId(typeId.intValue(), id.intValue()));
  }

  private static final String eventIdDesc(String type, String id) {
    return type + ": " + id;
  }

  /**
   * For type_id "3" and a type named N, this adds the attribute type_id with enum {"3": N}, so the
   * compact path turns 3 into N.
   */
  private static void addTypeID(String typeID, Map<String, Object> data) {
    if (typeID != null) {
      Map<String, Object> attributes = Message.cast(data.get(Attributes));
      Map<String, Map<String, Object>> typeEnum = Maps.of(EnumValue, Maps.of(typeID,
          data.get(AttributeName)));
      attributes.put("type_id", typeEnum);
    }
  }

  /**
   * Flattens enum entries in place. For example, {"1": {"name": "A", ...}} becomes {"1": "A"},
   * while plain string values are kept. value must hold an attributes map.
   */
  private static void cleanUpEnums(Map<String, Object> value) {
    Map<String, Map<String, Object>> attributes = Message.cast(value.get(Attributes));
    attributes.values().forEach(v -> {
      Map<String, Object> enumType = Message.cast(v.get(EnumValue));
      if (enumType != null) {
        enumType.replaceAll((key, val) -> {
          if (val instanceof Map) {
            Map<String, Object> desc = Message.cast(val);
            return desc.get(AttributeName);
          } else {
            return val;
          }
        });
      }
    });
  }

  /**
   * Runs once, in the constructor. Object references are wired before dictionary fill-in, and
   * because they are shared references, event types later see the filled-in object attributes.
   */
  private void optimize(Map<String, Map<String, Object>> dictionary,
      Map<String, Map<String, Object>> objects) {
    // Links object-typed attributes inside objects to their definitions, which allows nested
    // objects.
    objects.values().forEach(value -> {
      resolveObjects(dictionary, objects, value);
    });
    objects.values().forEach(type -> {
      Map<String, Map<String, Object>> attributes = Message.cast(type.get(Attributes));
      attributes.forEach((key, value) -> {
        Map<String, Object> da = Message.cast(dictionary.get(key));
        // Dictionary fields only fill gaps; values set on the attribute itself win. An attribute
        // missing from the dictionary was logged by resolveObjects.
        if (da != null) {
          da.forEach(value::putIfAbsent);
        }
      });
    });
    // Walks the full parent chain of each type. Each ancestor is merged explicitly, and the walk
    // stops at the first ancestor without a parent.
    types.values().forEach(type -> {
      Map<String, Object> map = type;
      for (String name = (String) map.get(TypeParent); (name != null);
          name = (String) map.get(TypeParent)) {
        Map<String, Object> parent = types.get(name);
        copyEventTypeAttributes(parent, type);
        // A child keeps its own category_id. Otherwise it takes the nearest ancestor's value, and
        // an ancestor with none lets the next one up supply it.
        type.computeIfAbsent("category_id", key -> parent.get("category_id"));
        map = parent;
      }
      // Enums are flattened only after inheritance, so enums copied from parents are flattened as
      // well.
      cleanUpEnums(type);
      resolveObjects(dictionary, objects, type);
    });
    // Types without a type_id serve only as parents and are dropped now that their attributes are
    // merged into children. base is kept as the fallback.
    types.entrySet()
        .removeIf(next -> ((!BaseEventType.equals(next.getKey()))
            && (!next.getValue().containsKey("type_id"))));
    types.values().forEach(type -> {
      Map<String, Map<String, Object>> attributes = Message.cast(type.get(Attributes));
      Integer typeId = (Integer) type.get("type_id");
      if (typeId != null) {
        // When a type defines an id enum, an event_id attribute with an enum map is expected to
        // exist.
        Map<String, String> map = Message.cast(Maps.getIn(attributes, new String[] {"id", EnumValue}));
        if (map != null) {
          String name = (String) type.get(AttributeName);
          Map<String, Object> eventIdEnum = Message.cast(attributes.get("event_id").get(EnumValue));
          // Each code k of the id enum adds an event_id entry keyed by eventId(typeId, k), with
          // the value "type name: code name".
          map.forEach((key, value) -> eventIdEnum.put(eventId(typeId, Integer.parseInt(key)),
              eventIdDesc(name, value)));
        }
      }
      // This fill runs last, so attributes gained through inheritance are completed too. Fields
      // already on an attribute win.
      attributes.forEach((key, value) -> {
        Map<String, Object> da = Message.cast(dictionary.get(key));
        if (da != null) {
          da.forEach(value::putIfAbsent);
        }
      });
    });
  }

  /**
   * For each attribute whose dictionary type is object, this stores the named object definition
   * under the object key of the attribute. Missing dictionary entries or objects are only logged.
   */
  private static void resolveObjects(Map<String, Map<String, Object>> dictionary,
      Map<String, Map<String, Object>> objects, Map<String, Object> value) {
    Map<String, Map<String, Object>> attributes = Message.cast(value.get(Attributes));
    // replaceAll serves here as a keyed visit: val is changed in place and returned unchanged.
    attributes.replaceAll((key, val) -> {
      Map<String, Object> meta = Message.cast(dictionary.get(key));
      if (meta != null) {
        if (TypeObject.equals(meta.get(AttributeType))) {
          String objectName = (String) meta.get(ObjectName);
          if (objectName != null) {
            Map<String, Object> obj = objects.get(objectName);
            if (obj != null) {
              // The definition is stored by reference, not copied, so later changes to the object
              // are visible through every attribute that points to it.
              val.put(TypeObject, obj);
            } else {
              logger.warn("Attribute {} uses a missing object: {}", key, objectName);
            }
          } else {
            logger.warn("Dictionary: missing object name for {}", key);
          }
        }
      } else {
        logger.warn("Dictionary: missing attribute {}", key);
      }
      return val;
    });
  }

  /**
   * The unchecked cast lets each caller pick the map type it expects from the parsed JSON.
   */
  @SuppressWarnings (value = "unchecked")
  private static final <T> T readJsonFile(Path path, String filename) throws IOException {
    return (T) com.lanretro.lib.util.Files.readJson(path.resolve(filename));
  }

  private static final String typeID(Map<String, Object> type) {
    Object typeId = type.get("type_id");
    return ((typeId != null) ? typeId.toString() : null);
  }

  private static final Map.Entry<String, Map<String, Object>> getEventType(
      Map<String, Object> type) {
    Set<Map.Entry<String, Object>> entries = type.entrySet();
    // This is the first entry in the map's iteration order, which is meaningful only when the
    // schema has exactly one top-level key.
    return Message.cast(entries.toArray()[0]);
  }

  /**
   * Compact form: known attributes keep their shape and only values change. Unknown attributes are
   * copied as is.
   */
  @SuppressWarnings (value = "unchecked")
  private static Map<String, Object> translateEvent(Map<String, Object> data,
      Map<String, Object> type, int translate) {
    Map<String, Object> translated = new HashMap<>(data.size());
    if (type != null) {
      Map<String, Map<String, Object>> attributes = (Map<String, Map<String, Object>>) type
          .get(Attributes);
      for (Map.Entry<String, Object> entry : data.entrySet()) {
        String name = entry.getKey();
        Object value = entry.getValue();
        Map<String, Object> attribute = attributes.get(name);
        if (attribute != null) {
          // Nested maps and lists are translated with the same mode, so names are renamed at every
          // depth or at none.
          String translatedName = (translate == TranslateNames) ? translateName(attribute, name) : name;
          Object translatedValue = value;
          if (value instanceof Map) {
            if (attribute.containsKey(TypeObject)) {
              translatedValue = translateEvent(Message.cast(value),
                  Message.cast(attribute.get(TypeObject)), translate);
            }
          } else if (value instanceof List) {
            if (Boolean.TRUE.equals(attribute.get(TypeList))) {
              List<Object> list = Message.cast(value);
              if (!list.isEmpty()) {
                // The first element decides the element type for the whole list, and an empty list
                // is copied unchanged.
                if (list.get(0) instanceof Map) {
                  List<Map<String, Object>> objects = Message.cast(value);
                  List<Map<String, Object>> translatedObjects = new ArrayList<>(objects.size());
                  objects.forEach(obj -> translatedObjects.add(translateEvent(obj,
                      Message.cast(attribute.get(TypeObject)), translate)));
                  translatedValue = translatedObjects;
                } else if (list.get(0) instanceof Integer) {
                  List<Integer> values = Message.cast(value);
                  Map<String, Object> enums = Message.cast(attribute.get(EnumValue));
                  if (enums != null) {
                    List<String> translatedEnums = new ArrayList<>(values.size());
                    // Unknown codes become the string "null". For example, [1, 99] with enum {"1":
                    // "A"} gives ["A", "null"].
                    values.forEach(v -> translatedEnums.add(String.valueOf(enums.get(v.toString()))));
                    translatedValue = translatedEnums;
                  }
                }
              }
            }
          } else if (value instanceof Integer) {
            Map<String, Object> map = Message.cast(attribute.get(EnumValue));
            if (map != null) {
              // Enum keys are strings, so the integer is looked up by its string form. An unknown
              // code leaves the number in place.
              String enumName = (String) map.get(value.toString());
              if (enumName != null) {
                translatedValue = enumName;
              }
            }
          }
          translated.put(translatedName, translatedValue);
        } else {
          translated.put(name, value);
        }
      }
      return translated;
    } else {
      // This returns the caller's map itself, not a copy.
      return data;
    }
  }

  /**
   * Verbose form: each known attribute keeps its original key and its value becomes a descriptor
   * with _name, _type and _value. Objects and lists of objects are translated recursively inside
   * _value.
   */
  @SuppressWarnings (value = "unchecked")
  private static Map<String, Object> translateEvent(Map<String, Object> data,
      Map<String, Object> type) {
    Map<String, Object> translated = new HashMap<>(data.size());
    if (type != null) {
      Map<String, Map<String, Object>> attributes = (Map<String, Map<String, Object>>) type
          .get(Attributes);
      for (Map.Entry<String, Object> entry : data.entrySet()) {
        String name = entry.getKey();
        Object value = entry.getValue();
        Map<String, Object> attribute = attributes.get(name);
        if (attribute != null) {
          // An attribute missing from the dictionary may carry no type, and then _type is null.
          String attributeType = (String) attribute.get(AttributeType);
          String translatedName = translateName(attribute, name);
          if (value instanceof Map) {
            if (attribute.containsKey(TypeObject)) {
              Map<String, Object> translatedValue = translateEvent(Message.cast(value),
                  Message.cast(attribute.get(TypeObject)));
              translated.put(name, Maps.of(TranslatedName, translatedName,
                  TranslatedType, attributeType,
                  UntranslatedValue, translatedValue));
              continue;
            }
          } else if (value instanceof List) {
            if (Boolean.TRUE.equals(attribute.get(TypeList))) {
              List<Object> list = Message.cast(value);
              if (!list.isEmpty()) {
                if (list.get(0) instanceof Map) {
                  List<Map<String, Object>> objects = Message.cast(value);
                  List<Map<String, Object>> translatedObjects = new ArrayList<>(objects.size());
                  objects.forEach(obj -> translatedObjects.add(translateEvent(obj,
                      Message.cast(attribute.get(TypeObject)))));
                  translated.put(name, Maps.of(TranslatedName, translatedName,
                      TranslatedType, attributeType,
                      UntranslatedValue, translatedObjects));
                  continue;
                } else if (list.get(0) instanceof Integer) {
                  List<Integer> values = Message.cast(value);
                  Map<String, Object> enums = Message.cast(attribute.get(EnumValue));
                  if (enums != null) {
                    List<String> translatedEnums = new ArrayList<>(values.size());
                    values.forEach(v -> translatedEnums.add(String.valueOf(enums.get(v.toString()))));
                    translated.put(name, Maps.of(TranslatedName, translatedName,
                        TranslatedType, attributeType,
                        UntranslatedValue, values, TranslatedValue, translatedEnums));
                    continue;
                  }
                }
              }
            }
          } else if (value instanceof Integer) {
            Map<String, Object> map = Message.cast(attribute.get(EnumValue));
            if (map != null) {
              String enumName = (String) map.get(value.toString());
              if (enumName != null) {
                translated.put(name, Maps.of(TranslatedName, translatedName,
                    TranslatedType, attributeType,
                    UntranslatedValue, value, TranslatedValue, enumName));
                continue;
              }
            }
          }
          // This fallback covers plain values, unknown enum codes and maps or lists that have no
          // schema link.
          translated.put(name,
              Maps.of(TranslatedName, translatedName,
                  TranslatedType, attributeType,
                  UntranslatedValue, value));
        } else {
          translated.put(name, value);
        }
      }
      return translated;
    } else {
      return data;
    }
  }

  /**
   * Returns the dictionary's friendly name, or the key itself when no name is defined.
   */
  private static String translateName(Map<String, Object> meta, String name) {
    logger.debug("Translating attribute name: {}", name);
    String friendly = (String) meta.get(AttributeName);
    return ((friendly == null) ? name : friendly);
  }

  /**
   * Fills the child's attributes from the parent's without overwriting them. A child with no
   * attributes map takes the parent's map itself, shared.
   */
  @SuppressWarnings (value = "unchecked")
  private static void copyObjectAttributes(Map<String, Object> src, Map<String, Object> dst) {
    Map<String, Object> sa = Message.cast(src.get(Attributes));
    Map<String, Object> da = Message.cast(dst.get(Attributes));
    if (da != null) {
      sa.forEach(da::putIfAbsent);
    } else {
      dst.put(Attributes, sa);
    }
  }

  /**
   * A child with no attributes, or an empty map, takes the parent's map itself. Otherwise merge
   * changes the child's map in place, and that map is stored back.
   */
  @SuppressWarnings (value = "unchecked")
  private static void copyEventTypeAttributes(Map<String, Object> src, Map<String, Object> dst) {
    Map<String, Object> sa = Message.cast(src.get(Attributes));
    Map<String, Object> da = Message.cast(dst.get(Attributes));
    if (Maps.isEmpty(da)) {
      dst.put(Attributes, sa);
    } else {
      dst.put(Attributes, merge(sa, da));
    }
  }

  /**
   * src is the parent and dst the child. Scalar values only fill gaps, and nested maps merge
   * recursively.
   */
  @SuppressWarnings (value = "unchecked")
  private static final Map<String, Object> merge(Map<String, Object> src, Map<String, Object> dst) {
    if (!Maps.isEmpty(src)) {
      src.forEach((key, value) -> {
        if (value instanceof Map) {
          Map<String, Object> d = (Map<String, Object>) dst.get(key);
          Map<String, Object> s = (Map<String, Object>) value;
          if (Maps.isEmpty(d)) {
            dst.put(key, value);
          } else {
            // Enum codes present in both are taken from the parent, and the parent's extra codes
            // are not added. For example, parent {"1":"A","2":"B"} and child {"1":"X","3":"C"}
            // give {"1":"A","3":"C"}.
            if (EnumValue.equals(key)) {
              if (!Maps.isEmpty(s)) {
                d.replaceAll((name, val) -> {
                  Object v = s.get(name);
                  if (v != null) {
                    return v;
                  } else {
                    return val;
                  }
                });
              }
            } else {
              dst.put(key, merge(s, d));
            }
          }
        } else {
          dst.putIfAbsent(key, value);
        }
      });
    }
    return dst;
  }

  /**
   * These keys are removed at every depth, including attributes with these names inside an
   * attributes map.
   */
  private static final String[] ExtraFields = { "description", "group", "extension", "requirement",
      "notes", "observable", "pii" };

  private static Map<String, Object> removeSomeFields(Map<String, Object> map) {
    return reduce(map, ExtraFields);
  }

  /**
   * Removes keys in place from the map and from every map nested in it, through lists as well, and
   * returns the same map. A null map is returned as null.
   */
  @SuppressWarnings (value = "unchecked")
  public static final Map<String, Object> reduce(Map<String, Object> data,
      String[] keys) {
    if (data != null) {
      for (String key : keys) {
        data.remove(key);
      }
      data.values().forEach(value -> {
        reduce(value, keys);
      });
    }
    return data;
  }

  @SuppressWarnings (value = "unchecked")
  private static void reduce(Object value, String[] keys) {
    if (value instanceof Map) {
      reduce((Map<String, Object>) value, keys);
    } else if (value instanceof List) {
      reduce((List<?>) value, keys);
    }
  }

  @SuppressWarnings (value = "unchecked")
  private static void reduce(List<?> values, String[] keys) {
    values.forEach(value -> {
      reduce(value, keys);
    });
  }
}
