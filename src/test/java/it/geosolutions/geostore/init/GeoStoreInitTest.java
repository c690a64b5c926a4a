/*
 * Exercises GeoStoreInit's startup account seeding against in-memory proxies rather than real
 * services. Each test builds an initializer through initializer(), which replaces the environment
 * password lookup and wires a RecordingUsers-backed UserService plus fixed CategoryService and
 * UserGroupService proxies. The test then calls ensureAdminAccount, initUsers or
 * afterPropertiesSet and checks what the recorder captured. The digest encoder is installed in the
 * static PwEncoder before each test and the earlier one is restored afterwards, so hashes built by
 * userWithPassword and the encoder handed to the initializer agree.
 */
package it.geosolutions.geostore.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.geosolutions.geostore.core.model.User;
import it.geosolutions.geostore.core.model.enums.Role;
import it.geosolutions.geostore.core.security.password.GeoStoreDigestPasswordEncoder;
import it.geosolutions.geostore.core.security.password.GeoStorePasswordEncoder;
import it.geosolutions.geostore.core.security.password.PwEncoder;
import it.geosolutions.geostore.services.CategoryService;
import it.geosolutions.geostore.services.UserGroupService;
import it.geosolutions.geostore.services.UserService;
import it.geosolutions.geostore.services.exception.NotFoundServiceEx;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GeoStoreInitTest {

    /**
     * Gives every test a fresh directory that is deleted afterwards, so seed() can reuse one file
     * name across tests.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * PwEncoder holds a process-wide encoder, so the one found before the test is kept here and
     * put back; otherwise the digest encoder would stay installed for later test classes.
     */
    private GeoStorePasswordEncoder previousEncoder;

    @Before
    public void useDigestEncoder() {
        previousEncoder = PwEncoder.getEncoder();
        PwEncoder.setEncoder(new GeoStoreDigestPasswordEncoder());
    }

    @After
    public void restoreEncoder() {
        PwEncoder.setEncoder(previousEncoder);
    }

    @Test
    public void missingAdminIsCreatedFromTheEnvironmentPassword() {
        RecordingUsers users = new RecordingUsers();

        // An empty existing map makes getCount return 0 and get throw NotFoundServiceEx, which is
        // the missing-admin case; the inserted user is expected to carry the raw environment
        // password in newPassword.
        initializer(users, "operator-secret").ensureAdminAccount();

        assertEquals(1, users.inserted.size());
        User admin = users.inserted.get(0);
        assertEquals("admin", admin.getName());
        assertEquals(Role.ADMIN, admin.getRole());
        assertTrue(admin.isEnabled());
        assertEquals("operator-secret", admin.getNewPassword());
    }

    @Test
    public void existingAdminIsLeftUntouched() {
        RecordingUsers users = new RecordingUsers();
        // The stored hash matches neither the former default nor the environment password, so
        // neither an insert nor an update is expected.
        users.existing.put("admin", userWithPassword("admin", "changed-by-the-operator"));

        initializer(users, "operator-secret").ensureAdminAccount();

        assertTrue(users.inserted.isEmpty());
        assertTrue(users.updated.isEmpty());
    }

    @Test
    public void adminStillOnFormerDefaultIsResetFromTheEnvironmentPassword() {
        RecordingUsers users = new RecordingUsers();
        User admin = userWithPassword("admin", "admin");
        admin.setId(1L);
        // The id and a non-null attribute list let the assertions show that the update targets the
        // same record and clears the attributes.
        admin.setAttribute(new ArrayList<>());
        users.existing.put("admin", admin);

        initializer(users, "operator-secret").ensureAdminAccount();

        assertTrue(users.inserted.isEmpty());
        assertEquals(1, users.updated.size());
        User reset = users.updated.get(0);
        assertEquals("admin", reset.getName());
        assertEquals(Long.valueOf(1L), reset.getId());
        assertEquals(Role.ADMIN, reset.getRole());
        assertEquals("operator-secret", reset.getNewPassword());
        assertEquals(null, reset.getAttribute());
    }

    @Test
    public void adminStillOnFormerDefaultIsNotChangedWithoutTheVariable() {
        RecordingUsers users = new RecordingUsers();
        users.existing.put("admin", userWithPassword("admin", "admin"));

        // A missing variable and a variable equal to the former default are both expected to leave
        // the account unchanged.
        initializer(users, null).ensureAdminAccount();
        initializer(users, "admin").ensureAdminAccount();

        assertTrue(users.inserted.isEmpty());
        assertTrue(users.updated.isEmpty());
    }

    @Test
    public void adminStillUsingTheEnvironmentPasswordIsOnlyReported() {
        RecordingUsers users = new RecordingUsers();
        // The stored hash already matches the environment password, so no write is expected; any
        // report is not observable through the recorder.
        users.existing.put("admin", userWithPassword("admin", "operator-secret"));

        initializer(users, "operator-secret").ensureAdminAccount();

        assertTrue(users.inserted.isEmpty());
        assertTrue(users.updated.isEmpty());
    }

    @Test
    public void adminRemovedFromAnExistingDatabaseIsRecreated() {
        RecordingUsers users = new RecordingUsers();
        // getCount returns 1 here, so the database counts as non-empty and specialUsersInserted
        // stays false: recreating the admin does not go through empty-database seeding.
        users.existing.put("site-admin", userWithPassword("site-admin", "whatever"));

        initializer(users, "operator-secret").ensureAdminAccount();

        assertEquals(1, users.inserted.size());
        assertEquals("admin", users.inserted.get(0).getName());
        assertFalse(users.specialUsersInserted);
    }

    @Test
    public void withoutTheEnvironmentVariableNothingIsCreated() {
        RecordingUsers users = new RecordingUsers();

        initializer(users, null).ensureAdminAccount();
        // A whitespace-only value is expected to behave like an absent variable.
        initializer(users, "   ").ensureAdminAccount();

        assertTrue(users.inserted.isEmpty());
    }

    @Test
    public void formerDefaultPasswordInTheEnvironmentIsNotUsed() {
        RecordingUsers users = new RecordingUsers();

        initializer(users, "admin").ensureAdminAccount();

        assertTrue(users.inserted.isEmpty());
    }

    @Test
    public void insertFailureDoesNotStopStartup() {
        RecordingUsers users = new RecordingUsers();
        // The recorder throws on insert, and the test has no assertions, so it passes only if
        // ensureAdminAccount returns normally after the failure.
        users.failOnInsert = true;

        initializer(users, "operator-secret").ensureAdminAccount();
    }

    @Test
    public void emptyDatabaseGetsSpecialUsersAndAdmin() throws Exception {
        RecordingUsers users = new RecordingUsers();

        // With an empty store, the full startup path is expected to add the special users and then
        // one admin.
        initializer(users, "operator-secret").afterPropertiesSet();

        assertTrue(users.specialUsersInserted);
        assertEquals(1, users.inserted.size());
        assertEquals("admin", users.inserted.get(0).getName());
    }

    @Test
    public void emptyDatabaseWithoutTheEnvironmentVariableStillStarts() throws Exception {
        RecordingUsers users = new RecordingUsers();

        initializer(users, null).afterPropertiesSet();

        assertTrue(users.specialUsersInserted);
        assertTrue(users.inserted.isEmpty());
    }

    @Test
    public void existingDatabaseWithAdminIsNotChangedAtStartup() throws Exception {
        RecordingUsers users = new RecordingUsers();
        users.existing.put("admin", userWithPassword("admin", "changed-by-the-operator"));

        initializer(users, "operator-secret").afterPropertiesSet();

        assertFalse(users.specialUsersInserted);
        assertTrue(users.inserted.isEmpty());
    }

    @Test
    public void legacySampleCredentialsAreReportedWithoutStoppingStartup() throws Exception {
        RecordingUsers users = new RecordingUsers();
        users.existing.put("admin", userWithPassword("admin", "admin"));
        // Both former sample pairs are present and no variable is set; startup must finish without
        // an exception and without writes.
        users.existing.put("user", userWithPassword("user", "user"));

        initializer(users, null).afterPropertiesSet();

        assertFalse(users.specialUsersInserted);
        assertTrue(users.inserted.isEmpty());
        assertTrue(users.updated.isEmpty());
    }

    @Test
    public void customSeedIsInsertedAndTheAdminFallbackStillApplies() throws Exception {
        RecordingUsers users = new RecordingUsers();
        File seed = seed("<User><name>operator</name><newPassword>operator-secret</newPassword>"
                + "<role>USER</role></User>");

        // With a null environment password the admin fallback inserts nothing, so the seed's
        // operator is the only insert.
        initializer(users, null).initUsers(seed);

        assertTrue(users.specialUsersInserted);
        assertEquals(1, users.inserted.size());
        assertEquals("operator", users.inserted.get(0).getName());
        assertEquals("operator-secret", users.inserted.get(0).getNewPassword());
    }

    @Test
    public void customSeedSkipsFormerDefaultPairs() throws Exception {
        RecordingUsers users = new RecordingUsers();
        // The seed holds three users, and only the one whose name and password differ from the
        // former defaults is expected to be inserted.
        File seed = seed(
                "<User><name>admin</name><newPassword>admin</newPassword><role>ADMIN</role></User>"
                        + "<User><name>user</name><newPassword>user</newPassword><role>USER</role></User>"
                        + "<User><name>operator</name><newPassword>operator-secret</newPassword>"
                        + "<role>USER</role></User>");

        initializer(users, null).initUsers(seed);

        assertEquals(1, users.inserted.size());
        assertEquals("operator", users.inserted.get(0).getName());
    }

    @Test
    public void emptyDatabaseIsSeededFromTheConfiguredFile() throws Exception {
        RecordingUsers users = new RecordingUsers();
        GeoStoreInit initializer = initializer(users, null);
        // The file is set before afterPropertiesSet so that the startup path reads it instead of
        // any default list.
        initializer.setUserListInitFile(seed("<User><name>operator</name>"
                + "<newPassword>operator-secret</newPassword><role>USER</role></User>"));

        initializer.afterPropertiesSet();

        assertTrue(users.specialUsersInserted);
        assertEquals(1, users.inserted.size());
        assertEquals("operator", users.inserted.get(0).getName());
        assertEquals(Role.USER, users.inserted.get(0).getRole());
    }

    @Test
    public void passwordsAreStoredAsSaltedDigestsThatOnlyTheirOwnPasswordMatches() {
        String stored = PwEncoder.encode("operator-secret");

        assertFalse(stored.contains("operator-secret"));
        // Two encodings of the same password differing shows each encoding is salted, while
        // isPasswordValid still accepts the right password and rejects another.
        assertFalse(stored.equals(PwEncoder.encode("operator-secret")));
        assertTrue(PwEncoder.getEncoder().isPasswordValid(stored, "operator-secret"));
        assertFalse(PwEncoder.getEncoder().isPasswordValid(stored, "admin"));
    }

    /**
     * Wraps the given User elements in an InitUserList root. TemporaryFolder.newFile throws if the
     * name already exists, so each test can call this only once.
     */
    private File seed(String usersXml) throws Exception {
        File seed = temporaryFolder.newFile("custom-users.xml");
        Files.writeString(seed.toPath(), "<InitUserList>" + usersXml + "</InitUserList>",
                StandardCharsets.UTF_8);
        return seed;
    }

    /**
     * Always sets the ADMIN role, whatever the name, and encodes through the current PwEncoder, so
     * it must run after useDigestEncoder has installed the digest encoder.
     */
    private static User userWithPassword(String name, String rawPassword) {
        User user = new User();
        user.setName(name);
        user.setRole(Role.ADMIN);
        user.setPassword(PwEncoder.encode(rawPassword));
        return user;
    }

    /**
     * The anonymous subclass returns the given value from initialAdminPassword, so tests never
     * read the real process environment.
     */
    private static GeoStoreInit initializer(RecordingUsers users, String environmentPassword) {
        GeoStoreInit initializer = new GeoStoreInit() {
            @Override
            protected String initialAdminPassword() {
                return environmentPassword;
            }
        };
        initializer.setUserService(users.proxy());
        initializer.setCategoryService(
                (CategoryService) Proxy.newProxyInstance(
                        GeoStoreInitTest.class.getClassLoader(),
                        new Class[] {CategoryService.class},
                        (proxy, method, args) -> {
                            // Categories always appear present; any other call fails the test with
                            // an AssertionError, so unexpected category work is caught.
                            if ("getCount".equals(method.getName())) {
                                return 1L;
                            }
                            throw new AssertionError(
                                    "Unexpected CategoryService call: " + method.getName());
                        }));
        initializer.setUserGroupService(
                (UserGroupService)
                        Proxy.newProxyInstance(
                                GeoStoreInitTest.class.getClassLoader(),
                                new Class[] {UserGroupService.class},
                                (proxy, method, args) -> {
                                    if ("getAll".equals(method.getName())) {
                                        // Returns a fresh one-element list so groups always appear
                                        // to exist; every other method fails the test.
                                        return new ArrayList<>(List.of(new Object()));
                                    }
                                    throw new AssertionError(
                                            "Unexpected UserGroupService call: "
                                                    + method.getName());
                                }));
        // Uses the same encoder as userWithPassword, so comparisons against stored hashes agree.
        initializer.setPasswordEncoder(PwEncoder.getEncoder());
        return initializer;
    }

    /**
     * Acts as a fake UserService by dispatching on method name. existing is a read-only set of
     * users keyed by name, while inserted and updated record the writes made during the test.
     */
    private static class RecordingUsers implements InvocationHandler {

        private final List<User> inserted = new ArrayList<>();
        private final List<User> updated = new ArrayList<>();
        private final Map<String, User> existing = new HashMap<>();
        /**
         * Becomes true once insertSpecialUsers is called; tests use it to tell whether the
         * empty-database path ran.
         */
        private boolean specialUsersInserted;
        private boolean failOnInsert;

        private UserService proxy() {
            return (UserService)
                    Proxy.newProxyInstance(
                            UserService.class.getClassLoader(),
                            new Class[] {UserService.class},
                            this);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "insertSpecialUsers":
                    specialUsersInserted = true;
                    return true;
                case "getCount":
                    // Counts only existing, so users inserted during the test never make the store
                    // look populated.
                    return (long) existing.size();
                case "insert":
                    if (failOnInsert) {
                        throw new RuntimeException("Simulated persistence failure");
                    }
                    // Records a copy so later changes by the caller do not alter what the test
                    // inspects; ids follow insertion order, for example the first insert gets 1
                    // and the second gets 2.
                    User copy = new User((User) args[0]);
                    copy.setId(inserted.size() + 1L);
                    inserted.add(copy);
                    return copy.getId();
                case "update":
                    // Records a copy as the state at the moment of the call and returns the
                    // caller's own id.
                    updated.add(new User((User) args[0]));
                    return ((User) args[0]).getId();
                case "getAll":
                    // Lists only users inserted during the test, as a new list so callers cannot
                    // change the record.
                    return new ArrayList<>(inserted);
                case "delete":
                    // Removes inserted users whose id equals the argument; equals needs a Long, so
                    // another numeric type matches nothing.
                    return inserted.removeIf(item -> item.getId().equals(args[0]));
                case "get":
                    // existing is keyed by name, so only an argument equal to a stored name finds
                    // a user; anything else ends in NotFoundServiceEx, which the tests use to mean
                    // the account is missing.
                    User user = existing.get(args[0]);
                    if (user == null) {
                        throw new NotFoundServiceEx("Missing test user");
                    }
                    return user;
                default:
                    // Any other UserService method fails the test, so new calls made by the
                    // initializer become visible.
                    throw new AssertionError("Unexpected UserService call: " + method.getName());
            }
        }
    }
}
