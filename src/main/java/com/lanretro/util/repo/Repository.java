/*
 * Defines the key names shared by repository config maps, a table of numeric command codes, and
 * helpers that cut a config list down to the fields a request message asks for. FileRepository
 * stores path, uuid, revision, created and modified values under these keys. The projectList
 * helpers rewrite a response map's list entry in place.
 */
package com.lanretro.util.repo;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.util.Lists;
import com.lanretro.lib.util.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

public final class Repository {

    private Repository() {}

    // ===============
    // Common Metadata
    // ===============

    public static final String Name = "name";
    public static final String Path = "path";
    public static final String Uuid = "uuid";
    public static final String Enabled = "enabled";
    public static final String Revision = "revision";
    /**
     * Created and Modified have package access, so only classes in this package, such as
     * FileRepository, can refer to these timestamp keys.
     */
    static final String Created = "created";
    static final String Modified = "modified";
    public static final String DefaultUUID = "default";
    public static final String ConfigList = "list";

    public enum Commands {
        Categories(0),
        Configurations(1),
        Applications(2),
        Create(3),
        Read(4),
        Update(5),
        Delete(6),
        Enable(7),
        New(8),
        Reserved(9), // unused
        Start(10),
        Restart(11),
        Stop(12),
        Kill(13),
        Invalid(-1);

        public final int value;

        /**
         * Maps an id to its constant with explicit cases rather than by ordinal, because Invalid
         * has id -1. Any id without a case, including 9, gives Invalid: valueOf(5) is Update and
         * valueOf(14) is Invalid.
         */
        public static final Commands valueOf(final int i) {
            switch (i) {
                case 0: return Categories;
                case 1: return Configurations;
                case 2: return Applications;
                case 3: return Create;
                case 4: return Read;
                case 5: return Update;
                case 6: return Delete;
                case 7: return Enable;
                case 8: return New;
                case 10: return Start;
                case 11: return Restart;
                case 12: return Stop;
                case 13: return Kill;
                default: return Invalid;
            }
        }

        Commands(final int id) {
            this.value = id;
        }
    }

    /**
     * Always returns the same map it was given. The list entry is replaced by a projected list
     * only when both the message's fields and the map's list are non-empty.
     */
    public static final Map<String, Object> projectList(final Map<String, Object> map, final Message msg) {
        final Collection<String> fields = msg.get("fields");
        if (Lists.isEmpty(fields)) {
            // shortcut
            return map;
        }
        else {
            // project the fields defined in the request message
            final Collection<Map<String, Object>> list = (Collection<Map<String, Object>>)map.get(ConfigList);
            if (Lists.isEmpty(list)) {
                // shortcut
                return map;
            }
            else {
                map.put(ConfigList, Repository.projectList(list, fields));
                return map;
            }
        }
    }

    /**
     * Applies Maps.project to each config and collects the results into a new list in the input
     * order.
     */
    public static final Collection<Map<String, Object>> projectList(final Collection<Map<String, Object>> list, final Collection<String> fields) {
        // project the fields requested by the client
        return list.stream()
            .map(m -> Maps.project(m, fields))
            .collect(Collectors.toList());
    }
}
