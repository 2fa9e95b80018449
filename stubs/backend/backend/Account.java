/*
 * Stand-in for the app's backend server: one account as the server keeps it (credentials, auth key,
 * relations and requests, track points by time, geo-tags by their sent data, map sharing state). No
 * licence is kept: every account is free.
 */
package backend;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

final class Account {
    final String name;
    final String password;
    final String email;
    final String auth;
    final Set<Account> relations = new LinkedHashSet<>();
    final Set<Account> requestsFrom = new LinkedHashSet<>();
    final TreeMap<Integer, Backend.Point> points = new TreeMap<>();
    final LinkedHashMap<String, Backend.GeoTag> geotags = new LinkedHashMap<>();
    boolean mapPrivate;
    String accessKey;
    int keyExpiry;
    int lastMapView;

    Account(String name, String password, String email, String auth) {
        this.name = name;
        this.password = password;
        this.email = email;
        this.auth = auth;
    }

    static List<String> names(Collection<Account> accounts) {
        List<String> names = new ArrayList<>();
        for (Account account : accounts) names.add(account.name);
        return names;
    }
}
