/*
 * Spring calls afterPropertiesSet once the setters have injected the services and encoder. On an
 * empty user store it calls insertSpecialUsers and inserts the seed file's users, skipping any
 * whose raw password equals the sample password for its name, then makes sure an admin account
 * exists. On a non-empty store it only fixes the admin account and logs accounts that still take a
 * sample password. The admin password comes from the GEOSTORE_ADMIN_PASSWORD environment variable
 * and is refused when blank or equal to "admin".
 */
package it.geosolutions.geostore.init;

import it.geosolutions.geostore.core.model.User;
import it.geosolutions.geostore.core.model.enums.Role;
import it.geosolutions.geostore.core.security.password.GeoStorePasswordEncoder;
import it.geosolutions.geostore.services.CategoryService;
import it.geosolutions.geostore.services.UserGroupService;
import it.geosolutions.geostore.services.UserService;
import it.geosolutions.geostore.services.exception.NotFoundServiceEx;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

/** Runs when the GeoStore web service starts: makes sure its users and admin account are usable. */
public class GeoStoreInit implements InitializingBean {

    private static final Log LOGGER = LogFactory.getLog(GeoStoreInit.class);

    private static final String ADMIN_PASSWORD_VARIABLE = "GEOSTORE_ADMIN_PASSWORD";

    private static final String ADMIN = "admin";

    /** The sample accounts that former releases shipped, by name, with their passwords. */
    private static final Map<String, String> LEGACY_CREDENTIALS = Map.of(ADMIN, "admin", "user", "user");

    private UserService userService;
    private CategoryService categoryService;
    private UserGroupService userGroupService;
    private GeoStorePasswordEncoder passwordEncoder;
    /**
     * May stay null, in which case initUsers reads no seed file.
     */
    private File userListInitFile;

    @Override
    public void afterPropertiesSet() throws Exception {
        LOGGER.info("Stored categories: " + categoryService.getCount());
        LOGGER.info("Stored user groups: " + userGroupService.getAll().size());
        // Seeding happens only while the store holds no users at all; once any user exists, the
        // seed file is never read again.
        if (userService.getCount() == 0) {
            initUsers(userListInitFile);
        } else {
            // The admin account first, so that a password it has just replaced is not reported.
            ensureAdminAccount();
            reportLegacyCredentials();
        }
    }

    public void ensureAdminAccount() {
        String password = initialAdminPassword();
        // usable is false for a missing, blank or "admin" value; for example "  " or "admin" never
        // creates or resets the account.
        boolean usable = password != null && !password.isBlank()
                && !password.equals(LEGACY_CREDENTIALS.get(ADMIN));
        User admin;
        try {
            // An unknown account surfaces as NotFoundServiceEx and becomes null, so the checks
            // below treat it like a null result.
            admin = userService.get(ADMIN);
        } catch (NotFoundServiceEx e) {
            admin = null;
        }
        try {
            // No account and no usable password only warns; no account creates one; a stored
            // "admin" password is replaced; a stored password equal to the variable only warns. An
            // account with any other password is left alone.
            if (admin == null && !usable) {
                LOGGER.warn("There is no '" + ADMIN + "' account, and none is created: set "
                        + ADMIN_PASSWORD_VARIABLE + " to its password, neither blank nor '"
                        + LEGACY_CREDENTIALS.get(ADMIN) + "'");
            } else if (admin == null) {
                User created = new User();
                created.setName(ADMIN);
                created.setRole(Role.ADMIN);
                created.setNewPassword(password);
                userService.insert(created);
                LOGGER.info("Created the '" + ADMIN + "' account from " + ADMIN_PASSWORD_VARIABLE);
            } else if (usable && hasPassword(admin, LEGACY_CREDENTIALS.get(ADMIN))) {
                // Starts from a copy of the stored user, so its id, name, role and enabled flag go
                // into the update unchanged and only the password differs.
                User reset = new User(admin);
                reset.setNewPassword(password);
                // null leaves the stored attributes as they are
                reset.setAttribute(null);
                userService.update(reset);
                LOGGER.info("Replaced the former default password of '" + ADMIN + "' with "
                        + ADMIN_PASSWORD_VARIABLE);
            } else if (usable && hasPassword(admin, password)) {
                LOGGER.warn("The '" + ADMIN + "' account still uses the password from "
                        + ADMIN_PASSWORD_VARIABLE + ": change it");
            }
        } catch (RuntimeException e) {
            LOGGER.error("Could not set up the '" + ADMIN + "' account", e);
        }
    }

    public void initUsers(File file) throws JAXBException {
        userService.insertSpecialUsers();
        if (file != null) {
            InitUserList users = (InitUserList) JAXBContext.newInstance(InitUserList.class)
                    .createUnmarshaller().unmarshal(file);
            for (User user : users.getList()) {
                // A seed user with no raw password is inserted as is; "user" with password "user"
                // or "admin" with "admin" is skipped.
                if (user.getNewPassword() != null
                        && user.getNewPassword().equals(LEGACY_CREDENTIALS.get(user.getName()))) {
                    LOGGER.warn("Skipped '" + user.getName() + "' from " + file
                            + ": it has the former sample password");
                } else {
                    userService.insert(user);
                }
            }
        }
        // Runs even without a seed file, so a fresh store can still get its admin from the
        // variable; an admin added by the file goes through the same reset rules.
        ensureAdminAccount();
    }

    private void reportLegacyCredentials() {
        for (Map.Entry<String, String> legacy : LEGACY_CREDENTIALS.entrySet()) {
            try {
                if (hasPassword(userService.get(legacy.getKey()), legacy.getValue())) {
                    LOGGER.warn("The '" + legacy.getKey() + "' account still has its former sample password: "
                            + (ADMIN.equals(legacy.getKey()) ? "set " + ADMIN_PASSWORD_VARIABLE
                                    + " and restart, or " : "") + "change it");
                }
            } catch (NotFoundServiceEx e) {
                // no such account, nothing to report
            }
        }
    }

    private boolean hasPassword(User user, String rawPassword) {
        // A user with no stored encoded password never matches, so the encoder is never called
        // with a null stored value.
        return user.getPassword() != null && passwordEncoder.isPasswordValid(user.getPassword(), rawPassword);
    }

    /**
     * Kept separate and protected so a subclass can return another value instead of reading the
     * environment.
     */
    protected String initialAdminPassword() {
        return System.getenv(ADMIN_PASSWORD_VARIABLE);
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public void setCategoryService(CategoryService categoryService) {
        this.categoryService = categoryService;
    }

    public void setUserGroupService(UserGroupService userGroupService) {
        this.userGroupService = userGroupService;
    }

    public void setPasswordEncoder(GeoStorePasswordEncoder passwordEncoder) {
        this.passwordEncoder = passwordEncoder;
    }

    public void setUserListInitFile(File userListInitFile) {
        this.userListInitFile = userListInitFile;
    }
}
