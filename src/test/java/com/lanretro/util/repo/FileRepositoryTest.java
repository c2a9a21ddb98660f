/*
 * Checks FileRepository against real folders: seeding an empty root, creating, reading, updating,
 * enabling and deleting configurations under revision checks, inheriting folder attributes from
 * .metadata files, and refusing paths outside the root. The last test covers Repository's static
 * helpers for trimming listed fields and mapping command numbers.
 */
package com.lanretro.util.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.util.Files;

import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileRepositoryTest
{
    @TempDir
    Path dir;

    /**
     * Creates the folder first; each .metadata holds a folder's name and attributes.
     */
    private void metadata(String folder, String json) throws Exception {
        java.nio.file.Files.writeString(java.nio.file.Files.createDirectories(dir.resolve(folder)).resolve(".metadata"), json);
    }

    @Test
    void ensureExistsSeedsAnEmptyRoot() throws Exception {
        new FileRepository(dir.resolve("new")).ensureExists();

        assertEquals(Map.of("name", "Auto Created Repository"), Files.readJson(dir.resolve("new/.metadata")));
    }

    @Test
    void configurationsLiveThroughRevisions() throws Exception {
        // Attributes inherit down the tree: apps overrides b, and apps/web adds c and sets a to
        // null, which removes a from its merged result.
        metadata(".", "{\"name\":\"root\",\"attributes\":{\"a\":1,\"b\":1}}");
        metadata("apps", "{\"name\":\"apps\",\"attributes\":{\"b\":2}}");
        metadata("apps/web", "{\"name\":\"web\",\"attributes\":{\"c\":3,\"a\":null}}");
        final FileRepository repo = new FileRepository(dir.toString());

        // A new configuration starts at revision 1, and its uuid is the name it was created under.
        final Map<String, Object> created = repo.create("apps", "x1", new HashMap<>(Map.of("name", "x1"))).get();
        assertEquals(List.of(1, "apps", "x1"), List.of(created.get("revision"), created.get("path"), created.get("uuid")));
        assertThrows(FileAlreadyExistsException.class, () -> repo.create("apps", "x1", new HashMap<>()));
        repo.create("apps/web", "w1", new HashMap<>());
        assertEquals("x1", repo.read("apps", "x1").get().get("name"));

        assertEquals(Map.of("b", 2, "c", 3), repo.readFolder("apps/web").get().get("attributes"));
        assertEquals(Map.of("a", 1, "b", 1), repo.readFolder("").get().get("attributes"));
        // listFolder gives the subfolders of apps with merged attributes; listRoot gives apps with
        // the root's a and its own b.
        assertEquals(List.of(Map.of("b", 2, "c", 3)), repo.listFolder("apps").get().stream().map(m -> m.get("attributes")).collect(Collectors.toList()));
        assertEquals(List.of(Map.of("a", 1, "b", 2)), repo.listRoot().stream().map(m -> m.get("attributes")).collect(Collectors.toList()));
        assertEquals(2, repo.list("apps").get().size());

        // An update must carry the current revision; a stale one gets status 409 with the current
        // revision instead of an exception.
        assertEquals(2, repo.update("apps", "x1", new HashMap<>(Map.of("name", "x2", "revision", 1))).get().get("revision"));
        assertEquals(Map.of("status", 409, "revision", 2), repo.update("apps", "x1", new HashMap<>(Map.of("revision", 1))).get());

        assertTrue(repo.enable("apps", "x1", true));
        assertEquals(Optional.of(true), repo.isEnabled("apps", "x1"));
        // Enabling leaves the revision at 2.
        assertEquals(2, repo.read("apps", "x1").get().get("revision"));
        assertFalse(repo.enable("apps", "none", true));

        // delete returns the current revision when the given one is stale, 0 when it deletes, and
        // -1 once the configuration is gone.
        assertEquals(2, repo.delete("apps", "x1", 1));
        assertEquals(0, repo.delete("apps", "x1", 2));
        assertEquals(-1, repo.delete("apps", "x1", 2));
    }

    @Test
    void pathsOutsideTheRootAnswerEmpty() throws Exception {
        final FileRepository repo = new FileRepository(dir.resolve("repo"));
        repo.ensureExists();

        // Paths that climb out of the root or are absolute answer with an empty Optional rather
        // than an exception.
        assertEquals(Optional.empty(), repo.read("..", "x"));
        assertEquals(Optional.empty(), repo.listFolder("../.."));
        assertEquals(Optional.empty(), repo.create("/etc", "x", new HashMap<>()));
    }

    @Test
    void projectListKeepsRequestedFields() {
        final Map<String, Object> map = new HashMap<>(Map.of(Repository.ConfigList, List.of(Map.of("a", 1, "b", 2, "c", 3))));

        // Unrequested fields are dropped, and the requested but absent field d is skipped.
        assertEquals(List.of(Map.of("a", 1, "c", 3)),
                Repository.projectList(map, new SimpleMessage(Map.of("fields", List.of("a", "c", "d")))).get(Repository.ConfigList));
        // Unknown command numbers map to Invalid instead of throwing.
        assertEquals(List.of(Repository.Commands.Create, Repository.Commands.Invalid, Repository.Commands.Invalid),
                List.of(Repository.Commands.valueOf(3), Repository.Commands.valueOf(9), Repository.Commands.valueOf(99)));
    }
}
