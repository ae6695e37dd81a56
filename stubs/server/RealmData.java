// Stands in for the realm's REST server, written for this project (the real server can't be had):
// the accounts, realms, facilities and cleanups the stand-in serves, read from a JSON file
// (see stubs/server-example.json). Keys are snake_case.
package server;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class RealmData {

    /** Lifetime of the access tokens issued; 8 hours when absent. */
    Long tokenTtlSeconds;
    List<Realm> realms = new ArrayList<>();
    List<User> users = new ArrayList<>();

    static final class Realm {
        /** What the user types on the realm screen (deviceconfig/{code}). */
        String code;
        /** The realm's name: sent back as "realm", used by the app as Firestore realm and in login. */
        String realm;
        String hotelName;
        /** Host suffix; the app talks to "<realm>.<api_url>". */
        String apiUrl;
        boolean isCloud;
        String logoUrl;
        List<Facility> facilities = new ArrayList<>();
    }

    static final class Facility {
        long id;
        String name;
        List<Space> spaces = new ArrayList<>();
    }

    static final class Space {
        long id;
        String name;
        List<Cleanup> cleanups = new ArrayList<>();
    }

    static final class Cleanup {
        long id;
        /** 1 workday, 2 turn-down (SpacesType). */
        int type;
        @SerializedName("id_cleanup_type")
        long cleanupTypeId;
        int cleaningCredits;
        /** Users the cleanup is assigned to; changed by space_assign. */
        List<Long> assignedTo = new ArrayList<>();
    }

    static final class User {
        long id;
        String username;
        String password;
        String email;
        String pin;
        String nfc;
        String firstname;
        String lastname;
        /** Passed to the app as is, e.g. {"id": 1, "locale": "en-US"}. */
        JsonObject language;
        /** When set, login answers with Firebase credentials for this e-mail. */
        String firebaseEmail;
        /** A pending reset: login answers with it instead of a token until the password is set. */
        String resetId;
        /** Names of the realms the user may log in to; the first is the default. */
        List<String> realms = new ArrayList<>();
    }

    static RealmData read(Reader reader) {
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        RealmData data = gson.fromJson(reader, RealmData.class);
        if (data == null) {
            throw new IllegalArgumentException("server data is empty");
        }
        Set<Long> ids = new HashSet<>();
        for (User user : data.users) {
            if (user.username == null || !ids.add(user.id)) {
                throw new IllegalArgumentException("every user needs a username and a unique id");
            }
        }
        for (Realm realm : data.realms) {
            if (realm.code == null || realm.realm == null) {
                throw new IllegalArgumentException("every realm needs a code and a realm name");
            }
        }
        return data;
    }

    Realm realmByCode(String code) {
        for (Realm realm : realms) {
            if (realm.code.equalsIgnoreCase(code)) return realm;
        }
        return null;
    }

    Realm realmByName(String name) {
        for (Realm realm : realms) {
            if (realm.realm.equals(name)) return realm;
        }
        return null;
    }

    User user(long id) {
        for (User user : users) {
            if (user.id == id) return user;
        }
        return null;
    }

    User userByEmail(String email) {
        for (User user : users) {
            if (user.email != null && user.email.equalsIgnoreCase(email)) return user;
        }
        return null;
    }

    /** The user with that id when he may use the realm, else null. */
    User member(Realm realm, long userId) {
        User user = user(userId);
        return user != null && user.realms.contains(realm.realm) ? user : null;
    }

    static Facility facility(Realm realm, long id) {
        for (Facility facility : realm.facilities) {
            if (facility.id == id) return facility;
        }
        return null;
    }

    static Cleanup cleanup(Facility facility, long id) {
        for (Space space : facility.spaces) {
            for (Cleanup cleanup : space.cleanups) {
                if (cleanup.id == id) return cleanup;
            }
        }
        return null;
    }
}
