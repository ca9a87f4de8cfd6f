// Stands in for the backend's call gateway: its REST API (subscriptions, call control, presence,
// instant messages); events reach the other user over their notification channel (see Backend).
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;

import standin.Backend.Device;
import standin.Backend.Leg;
import standin.Backend.Req;
import standin.Backend.User;

import static standin.Backend.o;
import static standin.Backend.uuid;

/** Replies are wrapped as {"&lt;wrapper&gt;":{"statusCode":0,...}}; a refusal has another statusCode (a refused call start its reason as description). */
final class Gateway {
    private static final String BASE = "/rest/version/1/user/";
    /** The most a push's payload holds, in bytes. */
    private static final int PUSH_LIMIT = 4096;
    private final Backend b;

    Gateway(Backend b) {
        this.b = b;
    }

    void handle(Req r) throws Exception {
        String p = r.path, rest;
        String pathUser = null;
        if (p.startsWith(BASE)) {
            int slash = p.indexOf('/', BASE.length());
            pathUser = Req.dec(p.substring(BASE.length(), slash < 0 ? p.length() : slash));
            rest = slash < 0 ? "" : p.substring(slash + 1);
        } else {
            rest = p.contains("/subscriptions/subscription") ? "subscription/x" : "subscription"; // versioned (token) form
        }
        if (rest.endsWith("/")) rest = rest.substring(0, rest.length() - 1);
        String wrapper = rest.startsWith("subscription") ? "subscribeResponse" : rest.startsWith("callControl") ? "callControlResponse"
                : rest.startsWith("calldisposition") ? "callDispositionResponse" : rest.startsWith("presenceWatcher") ? "presenceWatcherResponse"
                : rest.startsWith("presence") ? "presenceResponse" : rest.startsWith("instantmessage") ? "imResponse" : "response";
        User u = caller(r, pathUser);
        if (u == null) {
            r.reply(200, o(wrapper, o("statusCode", 401, "reasonText", "unknown user or wrong password")));
            return;
        }
        u.lastSeen = System.currentTimeMillis();
        JSONObject res = o("statusCode", 0);
        JSONObject body = r.json();
        if (rest.startsWith("subscription")) {
            subscription(r, u, res);
        } else if (rest.equals("callControl")) {
            JSONObject req = body.optJSONObject("callControlRequest");
            if (req != null && "join".equals(req.optString("type"))) {
                joinCalls(u, req, res);
            } else if (req == null || !"callStart".equals(req.optString("type"))) {
                res.put("statusCode", 501).put("reasonText", "only callStart and join are served here");
            } else {
                start(u, req, res);
            }
        } else if (rest.startsWith("callControl/callSessions/")) {
            Leg leg = b.legs.get(rest.substring(rest.lastIndexOf('/') + 1));
            if (leg == null || leg.user != u) {
                res.put("statusCode", 404).put("reasonText", "no such call session");
            } else if (r.method.equals("DELETE")) {
                end(leg, r.query.containsKey("reasonText") ? r.query.get("reasonText") : "Ended by remote party", null);
            } else if (body.optJSONObject("callControlRequest") != null && "transfer".equals(body.getJSONObject("callControlRequest").optString("type"))) {
                transfer(leg, body.getJSONObject("callControlRequest"), res);
            } else {
                update(leg, body.optJSONObject("callControlRequest"));
                res.put("sessionData", leg.sid);
            }
        } else if (rest.equals("calldisposition")) {
            JSONObject req = body.optJSONObject("callDispositionRequest");
            Leg leg = req == null ? null : b.legs.get(req.optString("sessionData"));
            if (leg == null) res.put("statusCode", 404).put("reasonText", "no such call session");
            else end(leg, "Rejected", "603");
        } else if (rest.equals("presence")) {
            JSONObject req = body.optJSONObject("presenceRequest");
            if (req != null) {
                u.presence = req.optString("status", u.presence);
                u.activity = req.optString("activity", u.activity);
                u.note = req.optString("note", "");
            }
            for (String w : u.watchers) presenceTo(b.users.get(w), u);
        } else if (rest.equals("presenceWatcher")) {
            JSONObject req = body.optJSONObject("presenceWatcherRequest");
            JSONArray list = req == null ? null : req.optJSONArray("userList");
            boolean stop = req != null && req.optString("action").toLowerCase(java.util.Locale.US).contains("stop");
            for (int i = 0; list != null && i < list.length(); i++) {
                User x = b.find(list.getString(i));
                if (x == null) continue;
                if (stop) x.watchers.remove(u.fullId);
                else if (x.watchers.add(u.fullId)) presenceTo(u, x);
            }
        } else if (rest.equals("instantmessage")) {
            JSONObject req = body.optJSONObject("imRequest");
            User x = req == null ? null : b.find(req.optString("toUrl"));
            if (x == null || x.channel == null) {
                res.put("statusCode", 404).put("reasonText", "recipient not reachable");
            } else {
                String id = uuid();
                b.signal(x, "IM", o("imNotificationParams", o("messageId", id, "fromUrl", u.fullId, "toUrl", req.optString("toUrl"),
                        "message", req.optString("message"), "charset", req.optString("charset"), "type", req.optString("type"))));
                b.signal(u, "IMResponse", o("imresponseNotificationParams", o("callid", id)));
                res.put("messageId", id);
            }
        } else {
            res.put("statusCode", 404).put("reasonText", "no such path " + p);
        }
        r.reply(200, o(wrapper, res));
    }

    /** The user named by Basic credentials (checked), a KANDY-KEY/key token, or the path. */
    private User caller(Req r, String pathUser) {
        String auth = r.header("Authorization");
        if (auth != null && auth.toLowerCase(java.util.Locale.US).startsWith("basic ")) {
            String[] up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            User u = b.find(up[0]);
            return u != null && up.length == 2 && u.password.equals(up[1]) ? u : null;
        }
        String key = r.p("key");
        Device d = key == null ? null : b.tokens.get(key);
        if (d != null) return d.user;
        return pathUser == null ? null : b.find(pathUser);
    }

    private void subscription(Req r, User u, JSONObject res) throws Exception {
        if (r.method.equals("DELETE")) {
            u.channel = null;
            u.subscription = null;
            for (Iterator<Map.Entry<org.java_websocket.WebSocket, User>> it = b.gatewaySockets.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<org.java_websocket.WebSocket, User> e = it.next();
                if (e.getValue() == u) {
                    b.close(e.getKey(), 1000, "unsubscribed");
                    it.remove();
                }
            }
            return;
        }
        if (u.channel == null) u.channel = uuid().replace("-", "");
        if (u.subscription == null || r.method.equals("POST")) u.subscription = uuid().replace("-", "");
        res.put("subscription", BASE + u.fullId + "/subscription/" + u.subscription);
        res.put("subscriptionParams", o("notificationChannel", BASE + u.fullId + "/websocket/" + u.channel, "expires", 3600));
    }

    /** Offers the call to the callee's channel; the caller gets its own session id at once. */
    private void start(User caller, JSONObject req, JSONObject res) throws Exception {
        Backend.Conference room = room(req.optString("to"));
        if (room != null) {
            join(caller, room, req, res);
            return;
        }
        String number = phoneNumber(req.optString("to"));
        User callee = number == null ? b.find(req.optString("to")) : b.didOwner(number); // a user's number (DID) rings that user
        if (callee == null && req.optString("to").matches("(.*<)?(sips?:|tel:)?" + Backend.ECHO_NUMBER + "([@;>].*)?")) callee = b.find(Backend.ECHO);
        if (number != null && callee == null) {
            phoneCall(caller, number, req, res);
            return;
        }
        if (callee != null && callee.id.equals(Backend.ECHO)) {
            join(caller, null, req, res);
            return;
        }
        if (callee == null || callee.channel == null && Backend.pushToken(callee).isEmpty() || callee == caller) { // one unsubscribed is reached by push
            res.put("statusCode", 404).put("description", callee == null ? "Not Found" : "Temporarily Unavailable");
            return;
        }
        Leg a = new Leg(), z = new Leg();
        a.sid = uuid();
        z.sid = uuid();
        a.user = caller;
        z.user = callee;
        a.sdp = req.optString("sdp");
        a.peer = z;
        z.peer = a;
        b.legs.put(a.sid, a);
        b.legs.put(z.sid, z);
        res.put("sessionData", a.sid);
        JSONObject call = o("sessionParams", o("sessionData", z.sid, "sdp", req.optString("sdp")),
                "callNotificationParams", names(caller, callee), "callDispositionParams", o("sessionData", z.sid, "actions", "reject,forward"));
        if (number != null) call.getJSONObject("sessionParams").put("conversation", "didindata=" + o("did", number)); // the number called
        if (!b.signal(callee, "call", call)) { // the callee's app is not connected: the call is pushed to wake it
            JSONObject push = o("UUID", uuid(), "messageType", "incomingCall", "timestamp", System.currentTimeMillis(), "source", caller.fullId,
                    "destination", callee.fullId, "session_data", z.sid, "call_id", z.sid, "sdp", o("notificationMessage", call));
            if (push.toString().getBytes(StandardCharsets.UTF_8).length > PUSH_LIMIT) {
                push.remove("sdp"); // too large for a push: the callee's app fetches it (users/calls/forward)
                z.offer = call;
            }
            b.push(callee, push);
        }
    }

    /** The conference room a "conference-&lt;id&gt;@&lt;domain&gt;" address names, or null. */
    private Backend.Conference room(String to) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("conference-([^@>;]+)@" + java.util.regex.Pattern.quote(b.domain)).matcher(to);
        return m.find() ? b.conferences.get(m.group(1)) : null;
    }

    /**
     * The conference bridge answers a call placed to a room a second after and joins it to the
     * room's other calls (the echo user, with no room, answers it alone); its answer takes the
     * caller's offer media, as a mixer that sends back what it is offered.
     */
    private void join(User caller, Backend.Conference room, JSONObject req, JSONObject res) throws Exception {
        Leg a = new Leg();
        a.sid = uuid();
        a.user = caller;
        a.answered = true;
        b.legs.put(a.sid, a);
        if (room != null) bridged.computeIfAbsent(room.id, k -> new java.util.LinkedHashSet<>()).add(a.sid);
        res.put("sessionData", a.sid);
        JSONObject answer = o("sessionParams", o("sessionData", a.sid, "sdp", bridgeSdp(req.optString("sdp")), "statusCode", "0"),
                "callNotificationParams", o("callerDisplayNumber", caller.fullId, "calleeDisplayNumber",
                        room == null ? Backend.ECHO + "@" + b.domain : "conference-" + room.id + "@" + b.domain));
        // answered a second after this request's reply: the bridge's answer comes after the caller
        // has taken the reply (its session id), which the caller's SDK does on the UI thread while
        // it brings up the call screen; the app's RespondCallUpdateHandler drops an answer for a
        // session it does not know yet
        b.later(1000, () -> {
            if (b.legs.containsKey(a.sid)) b.signal(caller, "respondCallUpdate", answer);
        });
    }

    /**
     * A join of two of the caller's calls (firstSessionData, secondSessionData) into one: the bridge
     * takes their other sides and a new session of the caller's, answers the caller's offer a second
     * after and offers each other side that media (each answers as to any re-offer); the caller's two
     * sessions are complete once the reply is sent. The caller's leaving ends the call for the others.
     */
    private void joinCalls(User caller, JSONObject req, JSONObject res) throws Exception {
        Leg first = b.legs.get(req.optString("firstSessionData")), second = b.legs.get(req.optString("secondSessionData"));
        if (first == null || second == null || first == second || first.user != caller || second.user != caller
                || first.peer == null || second.peer == null) {
            res.put("statusCode", 404).put("reasonText", "no such call session");
            return;
        }
        Leg a = new Leg();
        a.sid = uuid();
        a.user = caller;
        a.answered = true;
        a.sdp = bridgeSdp(req.optString("sdp"));
        b.legs.put(a.sid, a);
        b.legs.remove(first.sid);
        b.legs.remove(second.sid);
        java.util.Set<String> joined = bridged.computeIfAbsent(a.sid, k -> new java.util.LinkedHashSet<>());
        for (Leg other : new Leg[] {first.peer, second.peer}) {
            other.peer = null; // the bridge holds it now
            joined.add(other.sid);
            if (other.user != null) b.signal(other.user, "startCallUpdate", o("sessionParams", o("sessionData", other.sid, "sdp", a.sdp)));
        }
        res.put("sessionData", a.sid);
        JSONObject answer = o("sessionParams", o("sessionData", a.sid, "sdp", a.sdp, "statusCode", "0"),
                "callNotificationParams", o("callerDisplayNumber", caller.fullId, "calleeDisplayNumber", "conference@" + b.domain));
        b.later(1000, () -> {
            if (b.legs.containsKey(a.sid)) b.signal(caller, "respondCallUpdate", answer);
        });
        b.later(300, () -> {
            b.signal(caller, "sessionComplete", o("sessionParams", o("sessionData", first.sid)));
            b.signal(caller, "sessionComplete", o("sessionParams", o("sessionData", second.sid)));
        });
    }

    /** The bridge's media description: the offer's, under the bridge's own origin. */
    private static String bridgeSdp(String offer) {
        return offer.replaceFirst("o=[^\\r\\n]*", "o=bridge 1 1 IN IP4 " + Backend.LOOPBACK);
    }

    /** The calls each conference room's bridge holds (room id -> session ids), and each joined call's (joining session id -> the others'). */
    private final Map<String, java.util.Set<String>> bridged = new java.util.HashMap<>();

    /** The number a "71+&lt;number&gt;" address dials on the phone network (digits), or null for any other address. */
    static String phoneNumber(String to) {
        String a = to == null ? "" : to.contains("<") ? to.substring(to.indexOf('<') + 1).replace(">", "") : to; // name-addr form
        a = a.replaceFirst("^(sip|tel|sips):", "");
        if (a.contains("@")) a = a.substring(0, a.indexOf('@'));
        return a.startsWith("71+") ? Backend.digits(a.substring(3)) : null;
    }

    /**
     * The phone-network leg: a number the backend knows (on its phone network, or a user's own
     * number) rings, then answers the offer with audio; an unknown number is not found.
     */
    private void phoneCall(User caller, String number, JSONObject req, JSONObject res) throws Exception {
        boolean known = b.phoneNetwork.contains(number);
        for (User u : b.users.values()) known |= !u.phone.isEmpty() && Backend.userId(u.country, u.phone).equals(number);
        if (!known) {
            res.put("statusCode", 404).put("description", "Not Found");
            return;
        }
        Leg a = new Leg(), phone = new Leg();
        a.sid = uuid();
        phone.sid = uuid();
        a.user = caller;
        a.peer = phone;
        phone.peer = a;
        phone.number = number;
        b.legs.put(a.sid, a);
        res.put("sessionData", a.sid);
        String offer = req.optString("sdp");
        b.later(500, () -> {
            if (b.legs.get(a.sid) == a) b.signal(caller, "ringing", o("sessionParams", o("sessionData", a.sid)));
        });
        b.later(1500, () -> {
            if (b.legs.get(a.sid) != a) return;
            a.answered = phone.answered = true;
            b.signal(caller, "respondCallUpdate", o("sessionParams", o("sessionData", a.sid, "sdp", audioAnswer(offer), "statusCode", "0"),
                    "callNotificationParams", o("callerDisplayNumber", caller.fullId, "callerName", caller.firstName.isEmpty() ? caller.id : caller.firstName,
                            "calleeDisplayNumber", number)));
        });
    }

    /** A phone's answer to an offer: its audio is taken, video is refused (port 0). */
    static String audioAnswer(String offer) {
        return offer.replaceAll("m=video [0-9]+", "m=video 0").replace("a=setup:actpass", "a=setup:active");
    }

    private JSONObject names(User caller, User callee) throws Exception {
        return o("callerDisplayNumber", caller.fullId, "callerName", caller.firstName.isEmpty() ? caller.id : caller.firstName,
                "calleeDisplayNumber", callee.fullId);
    }

    /** Relays what one side PUTs on its session to the other side. */
    private void update(Leg leg, JSONObject req) throws Exception {
        if (req == null) return;
        Leg peer = leg.peer;
        if (peer == null) { // a call the conference bridge (or the echo user) holds: it answers each new offer
            if ("startCallUpdate".equals(req.optString("type"))) {
                b.signal(leg.user, "respondCallUpdate", o("sessionParams", o("sessionData", leg.sid, "sdp", bridgeSdp(req.optString("sdp")), "statusCode", "0")));
            }
            return;
        }
        if (peer.number != null) { // the phone network answers a re-offer (hold, resume) at once
            if ("startCallUpdate".equals(req.optString("type"))) {
                b.signal(leg.user, "respondCallUpdate", o("sessionParams", o("sessionData", leg.sid, "sdp", audioAnswer(req.optString("sdp")),
                        "statusCode", "0")));
            }
            return;
        }
        String type = req.optString("type");
        JSONObject sp = o("sessionData", peer.sid);
        if (req.has("sdp")) leg.sdp = req.optString("sdp");
        switch (type) {
            case "callAnswer":
                leg.answered = peer.answered = true;
                b.signal(peer.user, "respondCallUpdate", o("sessionParams", sp.put("sdp", req.optString("sdp")).put("statusCode", "0"),
                        "callNotificationParams", names(peer.user, leg.user)));
                break;
            case "ringing":
                b.signal(peer.user, "ringing", o("sessionParams", sp));
                break;
            case "startCallUpdate":
                b.signal(peer.user, "startCallUpdate", o("sessionParams", sp.put("sdp", req.optString("sdp"))));
                break;
            case "respondCallUpdate":
                b.signal(peer.user, "respondCallUpdate", o("sessionParams", sp.put("sdp", req.optString("sdp"))
                        .put("statusCode", req.optString("statusCode", "0"))));
                break;
            case "updateIceCandidate":
                b.signal(peer.user, "IceCandidate", o("sessionParams", sp.put("iceCandidates", req.optJSONArray("iceCandidates") == null
                        ? new JSONArray() : req.getJSONArray("iceCandidates"))));
                break;
            default:
                break; // audit, sendCustomHeaders, refer: accepted, nothing to relay
        }
    }

    /**
     * A transfer of the call on that session: its other side is put through to the address given
     * (a blind transfer: the address's user is called from the other side, with its media), or to
     * the other side of the caller's call named by sessionData (a consultative transfer: both other
     * sides are joined and each is offered the other's media). The transferring side's sessions
     * are complete once the reply is sent.
     */
    private void transfer(Leg leg, JSONObject req, JSONObject res) throws Exception {
        Leg other = leg.peer;
        Leg consulted = req.has("sessionData") ? b.legs.get(req.optString("sessionData")) : null;
        User target = consulted != null ? null : b.find(req.optString("address"));
        if (other == null || other.user == null || (consulted == null ? target == null || target.channel == null
                : consulted.user != leg.user || consulted.peer == null || consulted.peer.user == null)) {
            res.put("statusCode", 404).put("reasonText", "Not Found");
            return;
        }
        b.legs.remove(leg.sid);
        if (consulted == null) {
            Leg t = new Leg();
            t.sid = uuid();
            t.user = target;
            t.peer = other;
            other.peer = t;
            b.legs.put(t.sid, t);
            b.signal(target, "call", o("sessionParams", o("sessionData", t.sid, "sdp", other.sdp),
                    "callNotificationParams", names(other.user, target), "callDispositionParams", o("sessionData", t.sid, "actions", "reject,forward")));
        } else {
            b.legs.remove(consulted.sid);
            Leg third = consulted.peer;
            other.peer = third;
            third.peer = other;
            b.signal(other.user, "startCallUpdate", o("sessionParams", o("sessionData", other.sid, "sdp", third.sdp)));
            b.signal(third.user, "startCallUpdate", o("sessionParams", o("sessionData", third.sid, "sdp", other.sdp)));
        }
        User transferor = leg.user;
        b.later(300, () -> {
            b.signal(transferor, "sessionComplete", o("sessionParams", o("sessionData", leg.sid)));
            if (consulted != null) b.signal(transferor, "sessionComplete", o("sessionParams", o("sessionData", consulted.sid)));
        });
    }

    private void end(Leg leg, String reason, String status) throws Exception {
        b.legs.remove(leg.sid);
        if (leg.peer == null) { // leaves the conference bridge (or the echo user)
            for (java.util.Set<String> calls : bridged.values()) calls.remove(leg.sid);
            for (String sid : bridged.containsKey(leg.sid) ? bridged.remove(leg.sid) : java.util.Collections.<String>emptySet()) {
                Leg other = b.legs.remove(sid); // a joined call ends with the session that joined it
                if (other != null && other.user != null) b.signal(other.user, "callEnd", o("sessionParams", o("sessionData", sid, "reasonText", reason)));
            }
            return;
        }
        b.legs.remove(leg.peer.sid);
        if (leg.peer.number != null) return; // a phone just hangs up
        JSONObject sp = o("sessionData", leg.peer.sid, "reasonText", reason);
        if (status != null) sp.put("statusCode", status);
        b.signal(leg.peer.user, "callEnd", o("sessionParams", sp));
    }

    private void presenceTo(User watcher, User x) throws Exception {
        if (watcher == null || watcher.channel == null) return;
        b.signal(watcher, "presenceWatcher", o("presenceWatcherNotificationParams",
                o("name", x.fullId, "status", x.presence, "activity", x.activity, "note", x.note)));
    }
}
