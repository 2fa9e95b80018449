/*
 * Stand-in for the app's backend server: registration, login (password or auth key), call-home
 * reports, map sharing state, relations and chat. Licence fields always say free; sessions the
 * server did not hand out answer "icr".
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

final class Accounts {
    private static final int KEY_LIFETIME = 7 * 24 * 3600;

    private Accounts() {
    }

    /** u + (p = password | k = auth key) -> the login JSON, or {"error":"icr"}. */
    static Backend.Reply login(Backend backend, Map<String, String> params) {
        Account account = backend.accounts.get(Backend.lower(params.get("u")));
        String password = params.get("p");
        String key = params.get("k");
        if (account == null || !(password != null ? account.password.equals(password) : account.auth.equals(key))) {
            return error("icr");
        }
        return loggedIn(backend, account);
    }

    /** u + p + e -> the login JSON of the new account; "tkn" for a taken name, "eiv" for a bad e-mail. */
    static Backend.Reply register(Backend backend, Map<String, String> params) {
        String name = params.getOrDefault("u", "");
        String password = params.getOrDefault("p", "");
        String email = params.getOrDefault("e", "");
        if (!name.matches("[A-Za-z0-9_-]{4,24}")) return error("usr");
        if (password.length() < 6) return error("pwd");
        if (backend.accounts.containsKey(Backend.lower(name))) return error("tkn");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error("eiv");
        Account account = new Account(name, password, email, backend.newKey());
        backend.accounts.put(Backend.lower(name), account);
        return loggedIn(backend, account);
    }

    private static Backend.Reply loggedIn(Backend backend, Account account) {
        String session = backend.newKey();
        backend.sessions.put(session, account);
        JsonObject json = new JsonObject();
        json.addProperty("ok", session);
        json.addProperty("k", account.auth);
        json.addProperty("un", account.name);
        json.addProperty("ul", "free");
        json.addProperty("ll", 0);
        json.addProperty("lv", backend.updateFile != null ? backend.updateVersion : 87);
        if (backend.updateFile != null) {
            json.addProperty("uu", "http://" + Backend.UPDATE_URL + backend.updateVersion + ".apk");
            json.addProperty("um", backend.updateMd5);
        }
        return Backend.Reply.json(json);
    }

    /** i + e = event -> "ok". */
    static Backend.Reply callHome(Backend backend, Map<String, String> params) {
        Account account = backend.sessions.get(params.get("i"));
        backend.events.add((account == null ? "?" : account.name) + ": " + params.getOrDefault("e", ""));
        return Backend.Reply.text("ok");
    }

    /** i + r=1 -> {"c":"ok","p":"0"|"1"[,"k":{"c":access key,"t":"expiry"}]}, or {"c":"icr"}. */
    static Backend.Reply share(Backend backend, Map<String, String> params) {
        Account account = backend.sessions.get(params.get("i"));
        JsonObject json = new JsonObject();
        if (account == null) {
            json.addProperty("c", "icr");
            return Backend.Reply.json(json);
        }
        json.addProperty("c", "ok");
        json.addProperty("p", account.mapPrivate ? "1" : "0");
        if (account.mapPrivate) {
            if (account.accessKey == null || account.keyExpiry <= Backend.now()) {
                account.accessKey = backend.newKey().substring(0, 12);
                account.keyExpiry = Backend.now() + KEY_LIFETIME;
            }
            JsonObject key = new JsonObject();
            key.addProperty("c", account.accessKey);
            key.addProperty("t", Integer.toString(account.keyExpiry));
            json.add("k", key);
        }
        return Backend.Reply.json(json);
    }

    /**
     * u + k = session + n = other + add=1 | rem=1 -> {"ok":message,"u":other} or {"error":message[,"u":other]};
     * {"error":"icr"} for a stale session. Adding sends a request, or accepts the other's request; removing
     * ends a relation, rejects a request or withdraws one's own.
     */
    static Backend.Reply relations(Backend backend, Map<String, String> params) {
        Account self = backend.sessions.get(params.get("k"));
        if (self == null || !self.name.equalsIgnoreCase(params.getOrDefault("u", ""))) return error("icr");
        String name = params.getOrDefault("n", "");
        Account other = backend.accounts.get(Backend.lower(name));
        if (other == null) return answer("error", "There is no user named " + name + ".", null);
        if ("1".equals(params.get("add"))) {
            if (other == self) return answer("error", "You cannot add yourself as a relation.", self.name);
            if (self.relations.contains(other)) return answer("error", "You are already related to " + other.name + ".", other.name);
            if (self.requestsFrom.remove(other)) {
                self.relations.add(other);
                other.relations.add(self);
                return answer("ok", "You are now related to " + other.name + ".", other.name);
            }
            other.requestsFrom.add(self);
            return answer("ok", "A relation request has been sent to " + other.name + ".", other.name);
        }
        if ("1".equals(params.get("rem"))) {
            if (self.relations.remove(other)) {
                other.relations.remove(self);
                return answer("ok", "You are no longer related to " + other.name + ".", other.name);
            }
            if (self.requestsFrom.remove(other)) return answer("ok", "You rejected the request of " + other.name + ".", other.name);
            if (other.requestsFrom.remove(self)) return answer("ok", "Your request to " + other.name + " has been withdrawn.", other.name);
            return answer("error", "You are not related to " + other.name + ".", other.name);
        }
        return error("unknown request");
    }

    /**
     * i -> {"m":[{"f":from,"t":to,"z":time,"x":text},...]} (the account's messages, oldest first);
     * i + to + x -> "ok", or {"error":message} (empty text, no such relation); {"error":"icr"}.
     */
    static Backend.Reply chat(Backend backend, Map<String, String> params) {
        Account self = backend.sessions.get(params.get("i"));
        if (self == null) return error("icr");
        if (params.containsKey("to") || params.containsKey("x")) {
            String text = params.getOrDefault("x", "").trim();
            Account to = backend.accounts.get(Backend.lower(params.get("to")));
            if (text.isEmpty()) return error("The message is empty.");
            if (to == null || !self.relations.contains(to)) return error("You are not related to " + params.get("to") + ".");
            backend.messages.add(new Backend.Message(self.name, to.name, Backend.now(), text));
            return Backend.Reply.text("ok");
        }
        JsonArray list = new JsonArray();
        for (Backend.Message message : backend.messages) {
            if (!message.from().equals(self.name) && !message.to().equals(self.name)) continue;
            JsonObject entry = new JsonObject();
            entry.addProperty("f", message.from());
            entry.addProperty("t", message.to());
            entry.addProperty("z", message.time());
            entry.addProperty("x", message.text());
            list.add(entry);
        }
        JsonObject json = new JsonObject();
        json.add("m", list);
        return Backend.Reply.json(json);
    }

    static Backend.Reply error(String code) {
        return answer("error", code, null);
    }

    private static Backend.Reply answer(String key, String text, String user) {
        JsonObject json = new JsonObject();
        json.addProperty(key, text);
        if (user != null) json.addProperty("u", user);
        return Backend.Reply.json(json);
    }
}
