package com.lanretro.util.repo;

import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.TimeUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstracts interactions with file repositories
 */
public final class FileRepository {

    /**
     * Basic json file attributes for empty meta data placed in root of the file repository
     * when the repository is created the first time.
     */
    private static final byte[] EmptyMetadata = Json.toBytes(Maps.b().p("name", "Auto Created Repository"));
    /**
     * Only folders holding this JSON file take part in listings, and its "attributes" entry is
     * inherited by subfolders.
     */
    private static final String MetadataFilename = ".metadata";

    private static final Logger logger = LoggerFactory.getLogger(FileRepository.class);

    private final Path root;

    public FileRepository(final String folder) {
        this(Paths.get(folder));
    }

    public FileRepository(final Path path) {

        // Normalizing once lets the startsWith checks in file and folder compare whole name
        // elements, e.g. "/data/./repo/../repo" becomes "/data/repo".
        root = path.toAbsolutePath().normalize();

        if (logger.isInfoEnabled()) {
            logger.info("root directory: {}", root);
        }
    }

    // ===================
    // Repository Commands
    // ===================

    public void ensureExists() throws IOException {
        // An existing directory is used as it is and gets no .metadata; only a missing root is
        // created and seeded.
        if (java.nio.file.Files.exists(root)) {
            if (!java.nio.file.Files.isDirectory(root)) {
                throw new IOException(root + " is not a directory");
            }
        }
        else {
            java.nio.file.Files.createDirectories(root);
            java.nio.file.Files.write(root.resolve(MetadataFilename), EmptyMetadata);
            logger.warn("created empty repository: {}", root);
        }
    }

    /**
     *
     * @return a list of root folders, including attributes for each tree rooted at a child of "root"
     * @throws IOException
     */
    public List<Map<String, Object>> listRoot() throws IOException {

        // The root .metadata must exist and parse, otherwise IOException is thrown. A missing
        // "attributes" entry gives null, and merge then returns the other map.
        final Map<String, Object> attr = readAttributes(root);
        final List<Map<String, Object>> folders = new ArrayList<>();

        logger.debug("listRoot");
        // A child directory without .metadata fails the whole call, because readConfigFile throws
        // for it; scan skips such folders instead.
        try (final DirectoryStream<Path> stream = java.nio.file.Files.newDirectoryStream(root, p -> java.nio.file.Files.isDirectory(p))) {
            for (final Path path : stream) {
                final Map<String, Object> map = readConfigFile(root, path.resolve(MetadataFilename));
                map.put("attributes", merge(attr, ((Map<String, Object>)map.get("attributes"))));
                folders.add(map);
            }
        } catch (final DirectoryIteratorException ex) {
            // Iteration wraps I/O errors in DirectoryIteratorException, and unwrapping keeps the
            // IOException contract.
            throw ex.getCause();
        }
        return folders;
    }

    public Optional<List<Map<String, Object>>> listFolder(final String path) throws IOException {

        if (logger.isDebugEnabled()) {
            logger.debug("listFolder: {}", path);
        }

        // A null path is logged first and then rejected with NullPointerException.
        Objects.requireNonNull(path, "path");

        final Path folder = folder(path);

        if (folder != null) {

            if (logger.isInfoEnabled()) {
                logger.info("listFolder - reading metadata: {}", folder);
            }

            // Every directory from root down to folder must hold .metadata, since attributes reads
            // each one.
            return Optional.of(metadata(folder, attributes(folder), new ArrayList<>()));
        }
        else {
            return Optional.empty();
        }
    }

    /**
     * Scans the folder specified by 'path', recursively (depth-first descent) scanning all sub-folders
     * for files ending in ".json".
     * @param path the path to scan
     * @return the list of configuration tuples
     * @throws IOException
     */
    public Optional<List<Map<String, Object>>> list(final String path) throws IOException {

        if (logger.isDebugEnabled()) {
            logger.debug("list: {}", path);
        }

        Objects.requireNonNull(path, "path");

        final Path folder = folder(path);

        if (folder != null) {

            if (logger.isInfoEnabled()) {
                logger.info("list - reading configs in: {}", folder);
            }

            final List<Map<String, Object>> list = new ArrayList<>();
            scan(folder, list);
            return Optional.of(list);
        }
        else {
            return Optional.empty();
        }
    }

    /**
     * Mutates the caller's map. CREATE_NEW makes an existing uuid fail with
     * FileAlreadyExistsException, and the parent folder must already exist. An empty result means
     * the path resolved outside root.
     */
    public Optional<Map<String, Object>> create(final String path, final String uuid, final Map<String, Object> config) throws IOException {

        if (logger.isDebugEnabled()) {
            logger.debug("create - path: {}, uuid: {}, config: {}", path, uuid, config);
        }

        final Path file = resolve(path, uuid);

        if (file != null) {

            // Revision starts at 1 and is stored in the file. Path, uuid and times are added after
            // the write, so they appear only in the returned map.
            config.put(Repository.Revision, 1);

            java.nio.file.Files.write(file, Json.format(config).getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE_NEW);

            // return the config data with added "path" attribute

            config.put(Repository.Path, pathname(root, file));
            config.put(Repository.Uuid, uuid);

            return Optional.of(putTimes(config, java.nio.file.Files.readAttributes(file, BasicFileAttributes.class)));
        }
        else {
            return Optional.empty();
        }
    }

    public Optional<Map<String, Object>> read(final String path, final String uuid) throws IOException {

        if (logger.isDebugEnabled()) {
            logger.debug("read - path: {}, uuid: {}", path, uuid);
        }

        final Path file = resolve(path, uuid);

        // Missing, unreadable or out-of-root files all give an empty result.
        if (file != null && java.nio.file.Files.isReadable(file)) {
            return Optional.of(readConfigFile(root, file));
        }
        else {
            return Optional.empty();
        }
    }

    public Optional<Map<String, Object>> readFolder(final String path) throws IOException {

        if (logger.isDebugEnabled()) {
            logger.debug("readFolder - path: {}", path);
        }

        Objects.requireNonNull(path, "path");

        final Path folder = folder(path);

        if (folder != null) {
            final Map<String, Object> meta = readConfigFile(root, folder.resolve(MetadataFilename));
            // The folder's own attributes override those inherited from its parent chain; root
            // has no parent to inherit from.
            meta.put("attributes", merge(root.equals(folder) ? null : attributes(folder.getParent()), ((Map<String, Object>)meta.get("attributes"))));
            return Optional.of(meta);
        }
        else {
            return Optional.empty();
        }
    }

    /**
     * Optimistic locking: data must carry the stored revision. A missing revision defaults to 0,
     * which never matches a file made by create. The comparison uses equals, so the boxed types
     * must match: Integer 2 does not equal Long 2.
     */
    public Optional<Map<String, Object>> update(final String path, final String uuid, final Map<String, Object> data) throws IOException {

        if (logger.isDebugEnabled()) {
            logger.debug("update - path: {}, uuid: {}, data: {}", path, uuid, data);
        }

        final Path file = resolve(path, uuid);

        if (file != null && java.nio.file.Files.isRegularFile(file)) {
            // check for version conflict...
            final Map<String, Object> config = readConfigFile(root, file);
            final Object latest = config.get(Repository.Revision);
            final Object requested = data.getOrDefault(Repository.Revision, 0);

            if (requested.equals(latest)) {

                if (logger.isInfoEnabled()) {
                    logger.info("update - updating config for uuid: {}, file: {} ", uuid, file);
                }

                // update and save the configuration
                data.put(Repository.Revision, ((Number)latest).intValue() + 1);
                // The whole file is replaced by data with the next revision, e.g. stored 3 becomes
                // 4. Keys absent from data are dropped.
                writeJson(file, data);

                data.put(Repository.Path, pathname(root, file));
                data.put(Repository.Uuid, uuid);

                return Optional.of(putTimes(data, java.nio.file.Files.readAttributes(file, BasicFileAttributes.class)));
            }
            else {
                if (logger.isInfoEnabled()) {
                    logger.info("update - detected version conflict for uuid: {}", uuid);
                }

                // A conflict is a present result holding status 409 and the current revision, so
                // an empty result always means not found.
                return Optional.of(conflict(latest));
            }
        }
        else {
            if (logger.isInfoEnabled()) {
                logger.info("update - uuid not found: {}", uuid);
            }

            return Optional.empty();
        }
    }

    /**
     * Returns false only when the file is missing or outside root. It uses readJson rather than
     * readConfigFile, so derived fields are not written back. It writes only when the flag changes
     * and leaves the revision unchanged. A null enable throws NullPointerException.
     */
    public boolean enable(final String path, final String uuid, final Boolean enable) throws IOException {

        if (logger.isDebugEnabled()) {
            logger.debug("enable - path: {}, uuid: {}, enable: {}", path, uuid, enable);
        }

        final Path file = resolve(path, uuid);

        if (file != null && java.nio.file.Files.isRegularFile(file)) {

            if (logger.isInfoEnabled()) {
                logger.info("enable - update uuid: {}, enable flag to {}", uuid, enable);
            }

            final Map<String, Object> config = readJson(file);

            if (!enable.equals(config.get(Repository.Enabled))) {
                config.put(Repository.Enabled, enable);
                writeJson(file, config);
            }

            return true;
        }
        else {
            if (logger.isInfoEnabled()) {
                logger.info("enable - uuid not found: {}", uuid);
            }

            return false;
        }
    }

    public Optional<Boolean> isEnabled(final String path, final String uuid) throws IOException {

        if (logger.isDebugEnabled()) {
            logger.debug("isEnabled - path: {}, uuid: {}", path, uuid);
        }

        final Path file = resolve(path, uuid);

        if (file != null && java.nio.file.Files.isRegularFile(file)) {

            if (logger.isInfoEnabled()) {
                logger.info("isEnabled - checking enabled flag for uuid: {} ", uuid);
            }

            final Map<String, Object> config = readJson(file);
            // The file must hold a Boolean enabled value. A missing value makes Optional.of throw
            // NullPointerException, and another type throws ClassCastException.
            return Optional.of((Boolean)config.get(Repository.Enabled));
        }
        else {
            if (logger.isInfoEnabled()) {
                logger.info("isEnabled - uuid not found: {}", uuid);
            }

            return Optional.empty();
        }
    }

    /**
     * Returns 0 when the file is deleted or already gone, -1 when it is not found, and otherwise
     * the current revision. Revisions from create start at 1, so a positive result means a
     * conflict. rev must be an Integer to equal the stored value.
     */
    public int delete(final String path, final String uuid, final Number rev) throws IOException {

        if (logger.isDebugEnabled()) {
            logger.debug("delete - path: {}, uuid: {}, rev: {}", path, uuid, rev);
        }

        final Path file = resolve(path, uuid);

        if (file != null && java.nio.file.Files.isRegularFile(file)) {
            // check for version conflict...
            final Map<String, Object> config = readConfigFile(root, file);
            final Integer latest = (Integer)config.get(Repository.Revision);

            if (latest.equals(rev)) {

                if (java.nio.file.Files.deleteIfExists(file) && logger.isInfoEnabled()) {
                    logger.info("delete - deleted file: {}", file);
                }

                return 0;
            }
            else {
                if (logger.isInfoEnabled()) {
                    logger.info("delete - detected version conflict for path: {}", file);
                }

                return latest;
            }
        }
        else {
            if (logger.isInfoEnabled()) {
                logger.info("delete - uuid not found: {}", uuid);
            }

            return -1;
        }
    }

    // ===============
    // Private Methods
    // ===============

    private static final Maps.FMap<String, Object> conflict(final Object rev) {
        // 409 is the HTTP status for Conflict.
        return Maps.b().p("status", 409).p(Repository.Revision, rev);
    }

    /**
     * Depth-first recursive search of the folder for files with ".json" extension.
     * This is a helper function for the list method.
     * @param folder the start path for the walk.
     * @param list a cumulative buffer from all recursive calls
     * @throws IOException
     */
    private void scan(final Path folder, final List<Map<String, Object>> list) throws IOException {

        // A folder without .metadata hides its whole subtree, and symbolic links to directories
        // are not descended. The .metadata file itself is not listed because it does not end in
        // ".json". A bad file is logged and skipped, so one unreadable config does not fail the
        // listing.
        if (logger.isDebugEnabled()) {
            logger.debug("scan - folder: {}, list size: {}", folder, list.size());
        }

        // ignore directories without a ".metadata" file

        if (hasMetadata(folder)) {

            try (final DirectoryStream<Path> paths = java.nio.file.Files.newDirectoryStream(folder)) {

                for (final Path path : paths) {
                    try {
                        if (java.nio.file.Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                            scan(path, list);
                        }
                        else if (path.getFileName().toString().endsWith(".json")) {
                            Map<String, Object> config = readConfigFile(root, path);
                            list.add(config);
                        }
                    }
                    catch (final IOException ioe) {
                        logger.warn("scan - unable to read path: {}", path, ioe);
                    }
                }
            }
            catch (final DirectoryIteratorException ex) {
                throw ex.getCause();
            }
        }
    }

    private static final boolean hasMetadata(final Path folder) {
        return java.nio.file.Files.isRegularFile(folder.resolve(MetadataFilename));
    }

    /**
     * Given a config file returns a map containing the metadata for the file, the
     * UUID (derived from the filename), timestamps for creation and modification,
     * and the directory name relative to the given "root" parameter.
     *
     * @param root a file path associated with the start of the recursive directory scan
     * @param path the path of the file to process
     * @return the configuration information for the file specified by path
     * @throws IOException
     */
    private static Map<String, Object> readConfigFile(final Path root, final Path path) throws IOException {

        if (logger.isDebugEnabled()) {
            logger.debug("readConfigFile - root: {}, path: {}", root, path);
        }

        BasicFileAttributes attr = java.nio.file.Files.readAttributes(path, BasicFileAttributes.class);

        // Path is the file's folder relative to root. Created and modified come from the file's
        // own timestamps.
        return Maps.b(readJson(path))
            .p(Repository.Path, pathname(root, path))
            .o(Repository.Uuid, basename(path))
            .p(Repository.Created, TimeUtils.toIso8601String(attr.creationTime().toMillis()))
            .p(Repository.Modified, TimeUtils.toIso8601String(attr.lastModifiedTime().toMillis()));
    }

    /**
     * Pre-order walk: each folder's entry comes before its subfolders, and its merged attributes
     * become the parent attributes of the next level. For example, parent {a:1} and child {b:2}
     * give the child {a:1,b:2}. Child folders without .metadata, or whose .metadata cannot be
     * read, are skipped together with their subtrees.
     */
    private List<Map<String, Object>> metadata(final Path path, final Map<String, Object> parent, final List<Map<String, Object>> folders) throws IOException {

        if (logger.isTraceEnabled()) {
            logger.trace("metadata - path: {}, parent: {}, folder: {}",  path, parent, folders);
        }

        // process the child directories of the given path

        try (final DirectoryStream<Path> stream = java.nio.file.Files.newDirectoryStream(path, p -> java.nio.file.Files.isDirectory(p))) {
            for (final Path p : stream) {
                if (hasMetadata(p)) {
                    try {
                        Map<String, Object> meta = readConfigFile(root, p.resolve(MetadataFilename));
                        Map<String, Object> attr = merge(parent, (Map<String, Object>)meta.get("attributes"));
                        Maps.put(meta, "attributes", attr);
                        folders.add(meta);
                        metadata(p, attr, folders);
                    }
                    catch (final IOException ioe) {
                        logger.warn("metadata - unable to read directory: {}", p, ioe);
                    }
                }
            }
        }
        catch (final DirectoryIteratorException ex) {
            throw ex.getCause();
        }

        // handle the root case - no child folders with metadata, we want
        // to include metadata for the root path.

        if (folders.isEmpty() && hasMetadata(path)) {
            Map<String, Object> meta = readConfigFile(root, path.resolve(MetadataFilename));
            Map<String, Object> attr = merge(parent, (Map<String, Object>)meta.get("attributes"));
            Maps.put(meta, "attributes", attr);
            folders.add(meta);
        }

        return folders;
    }

    private Map<String, Object> attributes(final Path path) throws IOException {
        final Map<String, Object> attr = readAttributes(path);
        // Walks up to root and merges downward so nearer folders win: root/a/b gives
        // merge(merge(root, a), b). The path must be root or lie under it.
        return root.equals(path) ? attr : merge(attributes(path.getParent()), attr);
    }

    private static Map<String, Object> readAttributes(final Path path) throws IOException {

        if (logger.isDebugEnabled()) {
            logger.debug("readAttributes - path: {}", path);
        }

        final Map<String, Object> md = readJson(path.resolve(MetadataFilename));
        return ((Map<String, Object>)md.get("attributes"));
    }

    private static Map<String, Object> putTimes(final Map<String, Object> map, final BasicFileAttributes attributes) {
        map.put(Repository.Created, TimeUtils.toIso8601String(attributes.creationTime().toMillis()));
        map.put(Repository.Modified, TimeUtils.toIso8601String(attributes.lastModifiedTime().toMillis()));
        return map;
    }

    private static void writeJson(final Path path, final Map<String, Object> data) throws IOException {
        // Files.write with no options creates or truncates, so the file is fully replaced.
        java.nio.file.Files.write(path, Json.format(data).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> readJson(final Path path) throws IOException {
        try {
            return (Map<String, Object>)com.lanretro.lib.util.Files.readJson(path);
        }
        catch (final Exception ex) {
            // Every failure, including a missing file, surfaces as IOException with the cause
            // kept.
            throw new IOException("Illegal JSON file: " + path, ex);
        }
    }

    // ===============
    // Path Processing
    // ===============

    /**
     * Returns the absolute path to the JSON config file, for a uuid in the given directory.
     * If "path" already contains the uuid then it is assumed to point to the ".json" file itself.
     * @param path the directory containing the uuid
     * @param uuid the uuid of the config without the '.json' extension
     * @return absolute path to the file, or null if it lies outside the root directory
     */
    public Path resolve(final String path, final String uuid) {
        // This is a plain substring test, so a path containing the uuid text is taken as the file
        // itself, e.g. "app/default.json" with "default". Otherwise "app" with "x1" gives
        // root/app/x1.json.
        if (path.contains(uuid)) {
            return file(root, Paths.get(path));
        }
        else {
            return file(root, Paths.get(path, uuid + ".json"));
        }
    }

    /**
     * Return the absolute path to the a file relative to the root directory of this instance.
     * @param path the file name
     * @return the absolute path to the file, or null if it lies outside the root directory
     */
    public Path resolve(final String path) {
        return file(root, Paths.get(path));
    }

    private static final Path file(final Path root, final Path file) {
        final Path path = root.resolve(file).normalize();
        // normalize removes "..", and startsWith compares whole name elements, so "/data/repo2"
        // does not count as inside "/data/repo". An absolute argument replaces root in resolve and
        // passes only if it lies under root.
        return path.startsWith(root) ? path : null;
    }

    /**
     * Returns the absolute path to a sub-folder under "root".
     * @param name the path to the folder
     * @return absolute path the to the folder.
     */
    private final Path folder(final String name) {

        if (logger.isDebugEnabled()) {
            logger.debug("folder - name: {}", name);
        }

        // Same containment rule as file, and the result must also be an existing directory.
        final Path path = root.resolve(name).normalize();

        // response is null if not a sub-folder relative to root or the folder doesn't exist

        final Path folder = path.startsWith(root) && java.nio.file.Files.isDirectory(path) ? path : null;

        if (logger.isDebugEnabled()) {
            logger.debug("folder - resolved folder: {}, returning: {}", path, folder);
        }

        return folder;
    }

    private static final String pathname(final Path root, final Path path) {
        // Gives the file's folder relative to root, e.g. root/app/x1.json gives "app".
        return root.relativize(path.getParent()).toString();
    }

    /**
     * Returns the basename of a json configuration file, without the '.json' extension.
     * For example "resources/user/default.json" returns "default".
     * @param path the path to the configuration file including ".json" extension
     * @return the basename of the file without the ".json" file extension.
     */
    private static final String basename(final Path path) {
        final String filename = path.getFileName().toString();
        return basename(filename);
    }

    private static final String basename(final String filename) {
        // 5 is the length of ".json", so "default.json" gives "default". Other names, such as
        // .metadata, give null.
        return filename.endsWith(".json") ? filename.substring(0, filename.length() - 5) : null;
    }

    /**
     * Returns a map that combines the values of 'm1' and 'm2', with values in 'm2' overriding
     * those in 'm1'. If an entry exists in both and both values are maps, they are merged
     * recursively (except for "enum"). A null value in 'm2' removes the entry.
     */
    private static final Map<String, Object> merge(final Map<String, Object> m1, final Map<String, Object> m2) {

        // A new map is built only when both maps are given. Otherwise the non-null argument itself
        // is returned, not a copy, and two nulls give null. The copy of m1 is shallow.
        if (m1 != null && m2 != null) {
            final Map<String, Object> map = new LinkedHashMap<>(m1);

            for (final Map.Entry<String, Object> entry : m2.entrySet()) {
                final String key = entry.getKey();
                final Object v2 = entry.getValue();
                final Object v1 = m1.get(key);

                if (v1 instanceof Map && v2 instanceof Map) {
                    if ("enum".equals(key)) {
                        // "enum" is a list of meta data values associated with
                        // an attribute, these should be replaced, not merged.
                        map.put(key, v2);
                    }
                    else {
                        // Nested maps merge by key: {a:{x:1,y:2}} with {a:{y:3}} gives
                        // {a:{x:1,y:3}}.
                        map.put(key, merge((Map)v1, (Map)v2));
                    }
                }
                else if (v2 != null) {
                    // replace all attributes in the map with non-null values
                    map.put(key, v2);
                }
                else {
                    // following the rules of overriding the parent attributes...
                    // remove an attribute if it's explicitly set to null.
                    map.remove(key);
                }
            }

            return map;
        }
        else {
            return (m1 == null) ? m2 : m1;
        }
    }

    @Override
    public String toString() {
        return root.toString();
    }
}
