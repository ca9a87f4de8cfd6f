// Stands in for the backend: the SDK REST API ("v1.3/..." paths) and the app's own service paths.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.Backend.Blob;
import standin.Backend.Conference;
import standin.Backend.Device;
import standin.Backend.Fail;
import standin.Backend.Group;
import standin.Backend.Req;
import standin.Backend.User;

import static standin.Backend.o;
import static standin.Backend.uuid;

/** Routes the SDK REST paths on path alone (the client may send a bodiless POST as GET). */
final class Sdk {
    private final Backend b;

    Sdk(Backend b) {
        this.b = b;
    }

    JSONObject handle(Req r, String path) throws Exception {
        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        boolean del = r.method.equals("DELETE"), put = r.method.equals("PUT"), post = r.method.equals("POST");
        // a client below the lowest version served must update first
        String client = r.p("client_sw_version");
        if (client != null && client.matches("[0-9]+") && Integer.parseInt(client) < b.minClientVersion) {
            throw new Fail(426, 426, "client version " + client + " is no longer supported");
        }
        switch (path) {
            // ---- tokens, verification, registration, provisioning ----
            case "domains/accesstokens": {
                if (!b.domainKey.equals(r.p("key"))) throw new Fail(200, 403, "unknown domain api key");
                String t = b.newToken();
                b.domainTokens.put(t, b.domain);
                return o("domain_access_token", t);
            }
            case "users/accesstokens": {
                for (User u : b.users.values()) {
                    if (u.apiKey.equals(r.p("key")) && u.apiSecret.equals(r.p("user_api_secret"))) {
                        return o("user_access_token", b.newDevice(u, r.p("device_native_id")).token);
                    }
                }
                throw new Fail(403, 403, "unknown user api key or secret");
            }
            case "domains/verifications/smss":
            case "domains/verifications/ivr": {
                domain(r);
                JSONObject j = r.json();
                String phone = j.optString("user_phone_number");
                if (Backend.digits(phone).isEmpty()) throw new Fail(200, 2002, "invalid phone number");
                // too short or too long for its country: the code the registration screen reads as a wrong number
                if (!Backend.possible(j.optString("user_country_code"), phone)) throw new Fail(200, 2006, "not a number of " + j.optString("user_country_code"));
                StringBuilder code = new StringBuilder();
                for (int i = 0; i < 4; i++) code.append(b.random.nextInt(10));
                String key = Backend.phoneKey(j.optString("user_country_code"), phone);
                b.codes.put(key, code.toString());
                // The validation code goes only into the backend's smss list and, when set, the
                // sms callback; no SMS reaches the phone, unlike the real service, which sends the
                // code to the number by SMS.
                if (path.endsWith("smss")) b.smss.computeIfAbsent(key, k -> new ArrayList<>()).add("Your validation code: " + code);
                // A validation call comes from the number the app asked for: its prefix, then the code
                if (path.endsWith("ivr") && !j.optString("ivr_call_intercept_prefix").isEmpty()) {
                    b.callers.computeIfAbsent(key, k -> new ArrayList<>()).add(j.optString("ivr_call_intercept_prefix") + code);
                }
                if (b.sms != null) b.sms.accept("validation code for " + j.optString("user_country_code") + " " + phone + ": " + code);
                return o("otp_generation_length", code.length());
            }
            case "api_wrappers/registrations": {
                domain(r);
                JSONObject j = r.json();
                String key = Backend.phoneKey(j.optString("user_country_code"), j.optString("user_phone_number"));
                String code = b.codes.get(key);
                if (code == null || !code.equals(j.optString("validation_code"))) throw new Fail(200, 5022, "wrong validation code"); // the code the validation screen reads as a wrong code
                b.codes.remove(key);
                String id = Backend.userId(j.optString("user_country_code"), j.optString("user_phone_number"));
                User u = b.users.get(id + "@" + b.domain);
                if (u == null) u = b.newUser(id, j.optString("user_phone_number"), j.optString("user_country_code"));
                Device d = b.newDevice(u, j.optString("device_native_id"));
                d.family = j.optString("device_family");
                d.name = j.optString("device_name");
                d.os = j.optString("device_os_version");
                d.client = j.optString("client_sw_version");
                return credentials(d);
            }
            case "domains/provision/users/user": {
                domain(r);
                String id = r.p("user_id");
                if (empty(id)) throw new Fail(200, 2002, "missing user_id");
                User u = null;
                for (User x : b.users.values()) {
                    if (id.equalsIgnoreCase(x.email)) u = x; // provisioned by e-mail, with its phone number
                }
                if (u == null && id.contains("@") && !id.endsWith("@" + b.domain)) throw new Fail(200, 5016, "no user provisioned with " + id);
                if (id.contains("@")) id = id.substring(0, id.indexOf('@'));
                if (u == null) u = b.users.get(id + "@" + b.domain);
                if (u == null) u = b.newUser(id, "", "");
                // the asking phone's device (the client's device_id on every request is its native device id)
                return credentials(b.newDevice(u, r.p("device_native_id") != null ? r.p("device_native_id") : r.p("device_id")));
            }
            case "api_wrappers/registrations/users/details": {
                User u = b.users.get(Backend.userId(r.p("user_country_code"), r.p("user_phone_number")) + "@" + b.domain);
                JSONObject reg = o("is_registered", u != null, "registration_timestamp", u == null ? "" : String.valueOf(u.created),
                        "number_of_registered_devices", u == null ? 0 : u.devices.size(), "maximum_allowed_registered_devices", Backend.MAX_DEVICES,
                        "allow_registration", true);
                // a known user is provisioned: domestic when the number is in the domain's home country
                JSONObject provision = u == null ? new JSONObject() : o("provision_type",
                        u.country.equalsIgnoreCase(b.homeCountry) ? "domestic_provision" : "international_provision");
                // a user given a collaboration room: its address, access link and code, and dial-in numbers
                if (u != null && u.dialIns != null) {
                    provision.put("sip_uri", "sip:" + u.fullId).put("sip_password", u.password).put("smb_name", b.domain)
                            .put("collaboration_access", b.url() + "/collaboration/" + u.id)
                            .put("collaboration_passcode", String.valueOf(100000 + Math.floorMod(u.apiKey.hashCode(), 900000)))
                            .put("collaboration_pstn_access", new JSONArray(u.dialIns));
                }
                return o("registration_data", reg, "provision_data", o("user_id", u == null ? "" : u.id, "is_provisioned", u != null,
                        "user_data", u == null ? new JSONObject() : userData(u), "provision_data", provision));
            }
            case "users/exists":
                return o("exists", b.users.containsKey(r.p("user_id") + "@" + (r.p("domain_name") == null ? b.domain : r.p("domain_name"))));
            case "users/provision/users/user": {
                User u = b.find(r.p("user_id"));
                if (u == null) throw new Fail(200, 4004, "no such user");
                return o("user_id", u.id, "full_user_id", u.fullId, "domain_name", b.domain, "user_data", userData(u));
            }
            case "domains/app/versions":
                return o("android", o("min_supported_version", b.minAppVersion));
            case "domains/countrycodes": {
                Device d = b.tokens.get(r.p("key"));
                String cc = d != null && d.user.location != null ? d.user.location.optString("country_short_code")
                        : d != null ? d.user.country : Locale.getDefault().getCountry();
                if (empty(cc)) cc = "US";
                return o("countryCode", cc, "countryNameShort", cc, "countryNameLong", new Locale("", cc).getDisplayCountry(Locale.ENGLISH));
            }

            // ---- configuration, connect and login ----
            case "api_wrappers/configurations":
            case "domains/configurations/communications/spidr":
                // refused with an error status
                if (!knownKey(r.p("key"), r.p("domain_api_secret"))) throw new Fail(200, 403, "unknown domain api key or secret");
                return configuration();
            case "api_wrappers/connections/user/access_token":
                return connect(me(r));
            case "api_wrappers/connection/domain":
            case "api_wrappers/connection/user":
            case "api_wrappers/login/user": {
                User u = b.find(r.p("user_id") != null ? r.p("user_id") : r.p("full_user_id"));
                // the domain form signs in with the domain's key and secret, the others with the user's password
                boolean allowed = path.endsWith("domain") ? b.domainKey.equals(r.p("key")) && b.domainSecret.equals(r.p("domain_api_secret"))
                        : u != null && u.password.equals(r.p("user_password"));
                if (u == null || !allowed) {
                    throw new Fail(200, 401, "wrong user or password"); // the status the app reads as refused credentials
                }
                Device d = b.newDevice(u, r.p("device_native_id"));
                // the signing-in client's details, as registration keeps them (a browser's name and OS for a web session)
                if (r.p("device_name") != null) d.name = r.p("device_name");
                if (r.p("device_os_version") != null) d.os = r.p("device_os_version");
                if (r.p("device_family") != null) d.family = r.p("device_family");
                if (r.p("client_sw_version") != null) d.client = r.p("client_sw_version");
                return connect(d);
            }
            case "devices/connection_type":
                me(r).connectionType = r.p("connection_type");
                return new JSONObject();
            case "devices/credentials/push":
                me(r).push = r.json();
                return new JSONObject();
            case "users/general_report":
                me(r);
                b.reports++;
                return new JSONObject();
            case "devices/location":
                me(r).user.location = r.json();
                return new JSONObject();
            case "users/calls/forward": { // a pushed call's notification, which did not fit in its push
                Backend.Leg leg = b.legs.get(r.p("call_id"));
                if (leg == null || leg.offer == null || leg.user != me(r).user) throw new Fail(404, 404, "no such call " + r.p("call_id"));
                return o("sdp", o("notificationMessage", leg.offer).toString(), "use_sdp", true);
            }
            case "users/billing/packages/status/active":
                return o("details", billing(me(r).user));

            // ---- contacts ----
            case "devices/addressbooks": {
                User u = me(r).user;
                u.book.clear();
                JSONArray cs = r.json().optJSONArray("contacts");
                for (int i = 0; cs != null && i < cs.length(); i++) u.book.add(cs.getJSONObject(i));
                return new JSONObject();
            }
            case "devices/addressbooks/hints":
                return o("hints", hints(me(r).user));
            case "users/directories/native":
            case "domains/directories/native": {
                if (path.startsWith("users")) me(r);
                else domain(r);
                JSONArray cs = new JSONArray();
                for (User u : b.users.values()) {
                    // a name field only when the user has it (a null value puts no field)
                    cs.put(o("user_id", u.id, "full_user_id", u.fullId, "domain_name", b.domain, "user_first_name", u.firstName.isEmpty() ? null : u.firstName,
                            "user_last_name", u.lastName.isEmpty() ? null : u.lastName, "user_phone_number", u.phone, "user_profile", profile(u),
                            "devices", fullProfile(u).getJSONArray("profiles").getJSONObject(0).get("devices"))); // as the profile service lists them
                }
                return o("contacts", cs);
            }
            case "users/addressbooks/personal": {
                User u = me(r).user;
                if (post) { // adds the contact (or replaces the one with its contact_id) and returns it with its id
                    JSONObject c = r.json();
                    String id = c.optString("contact_id", "");
                    if (id.isEmpty()) id = uuid();
                    c.put("contact_id", id);
                    JSONObject inner = c.optJSONObject("contact");
                    if (inner != null && inner.has("contact_type")) c.put("contact_type", inner.get("contact_type"));
                    u.personal.put(id, c);
                    return personalEntry(u, c);
                }
                if (del) {
                    if (u.personal.remove(r.p("contact_id")) == null) throw new Fail(200, 4004, "no such contact " + r.p("contact_id"));
                    return new JSONObject();
                }
                JSONArray cs = new JSONArray();
                for (JSONObject c : u.personal.values()) cs.put(personalEntry(u, c));
                return o("contacts", cs);
            }
            case "users/contacts/blocked": {
                User u = me(r).user;
                if (put) {
                    JSONArray cs = r.json().optJSONArray("contacts");
                    for (int i = 0; cs != null && i < cs.length(); i++) {
                        User x = b.find(cs.getString(i));
                        u.blocked.add(x == null ? cs.getString(i) : x.fullId);
                    }
                } else if (del) {
                    JSONArray ok = new JSONArray(), missing = new JSONArray(), cs = r.array("contacts");
                    for (int i = 0; i < cs.length(); i++) {
                        User x = b.find(cs.getString(i));
                        (u.blocked.remove(x == null ? cs.getString(i) : x.fullId) ? ok : missing).put(cs.getString(i));
                    }
                    return o("success", ok, "not_found", missing);
                }
                JSONArray list = new JSONArray();
                for (String f : u.blocked) list.put(o("full_user_id", f));
                return o("blocked_contacts", list);
            }

            // ---- messages ----
            case "devices/smss":
            case "devices/smss/out":
            case "devices/smss/invite": {
                // an SMS (or invitation) to a phone number: the number's phone receives its text
                Device d = me(r);
                JSONObject m = r.json().optJSONObject("message");
                String to = m == null ? "" : Backend.digits(m.optString("destination"));
                if (to.isEmpty()) throw new Fail(200, 2002, "invalid recipient");
                JSONObject content = m.optJSONObject("message");
                String text = content == null ? "" : content.optString("text");
                // The text is only queued in the backend's texts map under the recipient's digits
                // and passed to the sms callback; nothing is sent to the phone, unlike the real
                // service, which delivers it as an SMS.
                b.texts.computeIfAbsent(to, k -> new ArrayList<>()).add(text);
                if (b.sms != null) b.sms.accept("SMS from " + d.user.fullId + " to " + to + ": " + text);
                return path.endsWith("invite") ? new JSONObject() : o("providerType", "SMS");
            }
            case "devices/messages": {
                Device d = me(r);
                if (post) return send(d.user, r.json().optJSONObject("message"), false, true);
                if (del) {
                    ack(d.user, r.array("messages"));
                    return new JSONObject();
                }
                return o("messages", new JSONArray(d.user.pending.values()), "end_of_events", true, "server_timestamp", System.currentTimeMillis());
            }
            case "users/chatgroups/chatgroup/messages":
                return send(me(r).user, r.json().optJSONObject("message"), true, true);
            case "users/messages/event":
                return send(me(r).user, r.json().optJSONObject("message"), false, false);
            case "users/chatgroups/chatgroup/messages/event":
                return send(me(r).user, r.json().optJSONObject("message"), true, false);
            case "devices/messages/read": {
                User u = me(r).user;
                JSONArray ids = r.array("messages");
                for (int i = 0; i < ids.length(); i++) {
                    for (JSONObject m : u.history) {
                        User from = b.find(m.optJSONObject("sender") == null ? null : m.getJSONObject("sender").optString("full_user_id"));
                        if (m.optString("UUID").equals(ids.getString(i)) && from != null && from != u && u.allowRead) {
                            b.deliver(from, receipt("chatRead", ids.getString(i), u), true);
                        }
                    }
                }
                return new JSONObject();
            }
            case "users/messages/conversations/conversation":
                if (del) return deleteConversations(me(r).user, r.array("conversations"));
                return conversation(me(r).user, r);
            case "users/messages/conversations/conversation/messages": {
                User u = me(r).user;
                JSONArray ids = r.array("messages");
                for (int i = 0; i < ids.length(); i++) {
                    String id = ids.getString(i);
                    u.history.removeIf(m -> m.optString("UUID").equals(id));
                }
                return new JSONObject();
            }
            case "users/messages/conversations":
                me(r).user.history.clear();
                return new JSONObject();
            case "users/messages/conversations/wrapper":
                return wrapper(me(r).user, r);

            // ---- groups ----
            case "users/chatgroups": {
                User u = me(r).user;
                if (post) {
                    JSONObject j = r.json();
                    Group g = new Group();
                    g.id = "g" + uuid().replace("-", "").substring(0, 16);
                    g.name = j.optString("group_name");
                    if (j.optJSONObject("group_image") != null) g.image = j.getJSONObject("group_image");
                    g.owners.add(u.fullId);
                    g.members.add(u.fullId);
                    b.groups.put(g.id, g);
                    return group(g, u);
                }
                JSONArray gs = new JSONArray();
                for (Group g : b.groups.values()) if (g.members.contains(u.fullId)) gs.put(group(g, u));
                return o("groups", gs);
            }
            case "users/chatgroups/chatgroup": {
                User u = me(r).user;
                JSONObject j = put ? r.json() : new JSONObject();
                Group g = member(u, j.has("group_id") ? j.getString("group_id") : r.p("group_id"));
                if (put) {
                    if (j.has("group_name")) g.name = j.getString("group_name");
                    if (j.optJSONObject("group_image") != null) g.image = j.getJSONObject("group_image");
                    groupEvent(g, u, "chatGroupUpdate", o("group_name", j.opt("group_name"), "group_image", j.opt("group_image"), "updater", u.fullId));
                } else if (del) {
                    if (!g.owners.contains(u.fullId)) throw new Fail(200, 4003, "not a group owner");
                    groupEvent(g, u, "chatGroupDelete", o("eraser", u.fullId));
                    b.groups.remove(g.id);
                    return new JSONObject();
                }
                return group(g, u);
            }
            case "users/chatgroups/chatgroup/members": {
                User u = me(r).user;
                JSONObject j = post ? r.json() : new JSONObject();
                Group g = member(u, post ? j.optString("group_id") : r.p("group_id"));
                JSONArray list = post ? j.optJSONArray("members") : r.array("members"), done = new JSONArray();
                for (int i = 0; list != null && i < list.length(); i++) {
                    User x = b.find(list.getString(i));
                    if (x == null) continue;
                    if (post ? g.members.add(x.fullId) : g.members.remove(x.fullId)) done.put(x.fullId);
                    g.owners.remove(post ? "" : x.fullId);
                }
                if (post) groupEvent(g, u, "chatGroupInvite", o("inviter", u.fullId, "invitees", done));
                else groupEvent(g, u, "chatGroupBoot", o("booter", u.fullId, "booted", done));
                for (int i = 0; !post && i < done.length(); i++) {
                    b.deliver(b.users.get(done.getString(i)), event(g, u, "chatGroupBoot").put("booter", u.fullId).put("booted", done), true);
                }
                return group(g, u);
            }
            case "users/chatgroups/chatgroup/members/membership": {
                User u = me(r).user;
                Group g = member(u, r.p("group_id"));
                g.members.remove(u.fullId);
                g.owners.remove(u.fullId);
                if (g.members.isEmpty()) {
                    b.groups.remove(g.id);
                } else {
                    if (g.owners.isEmpty()) g.owners.add(g.members.iterator().next());
                    groupEvent(g, u, "chatGroupLeave", o("leaver", u.fullId, "admins", new JSONArray(g.owners)));
                }
                return new JSONObject();
            }

            // ---- files ----
            case "devices/content": {
                Device d = me(r);
                String id = r.p("content_uuid");
                if (post) {
                    b.files.put(id, upload(r, r.p("content_type")));
                    return o("content_uuid", id);
                }
                download(r, id, 0);
                return null;
            }
            case "devices/content/thumbnail":
                me(r);
                download(r, r.p("content_uuid"), r.p("thumbnail_size") == null ? 0 : Integer.parseInt(Backend.digits("0" + r.p("thumbnail_size"))));
                return null;
            case "users/voicemail/greetings":
                User gu = me(r).user;
                return o("greetings", new JSONArray().put(o("system_content_uuid", "")).put(o("personal_content_uuid", gu.greeting == null ? "" : gu.greeting)));
            case "users/voicemail/greetings/personal": {
                User u = me(r).user;
                u.greeting = uuid();
                b.files.put(u.greeting, upload(r, r.p("content_type")));
                return o("personal_content_uuid", u.greeting);
            }

            // ---- presence, profiles, devices ----
            case "users/presence/last_seen": {
                me(r);
                JSONArray list = new JSONArray(), asked = r.array("users");
                for (int i = 0; i < asked.length(); i++) {
                    User x = b.find(asked.getString(i));
                    if (x != null) list.put(o("full_user_id", x.fullId, "last_seen", b.online(x) ? System.currentTimeMillis() : x.lastSeen));
                }
                return o("users", list);
            }
            case "users/profiles/user_profiles": {
                User u = me(r).user;
                JSONObject j = r.json();
                for (String k : r.query.keySet()) if (!j.has(k)) j.put(k, r.query.get(k));
                if (j.has("first_name")) u.firstName = j.getString("first_name");
                if (j.has("last_name")) u.lastName = j.getString("last_name");
                if (j.has("image_details")) u.image = j.getString("image_details");
                if (j.has("allowReadNotification")) u.allowRead = Boolean.parseBoolean(j.getString("allowReadNotification"));
                if (j.optJSONObject("user_private_data") != null) u.privateData = j.getJSONObject("user_private_data");
                return new JSONObject();
            }
            case "users/profiles/user_profiles/user_profile": {
                User u = me(r).user, x = r.p("user_id") == null ? u : b.find(r.p("user_id") + "@" + r.p("domain_name"));
                if (x == null) throw new Fail(200, 4004, "no such user");
                JSONObject p = profile(x);
                if (x == u) p.put("user_private_data", u.privateData);
                return p;
            }
            case "users/profiles": {
                me(r);
                JSONArray list = new JSONArray(), asked = r.json().optJSONArray("users");
                for (int i = 0; asked != null && i < asked.length(); i++) {
                    User x = b.find(asked.getString(i));
                    if (x != null) list.put(profile(x));
                }
                return o("profiles", list);
            }
            case "users/devices/device": {
                Device d = me(r);
                JSONObject p = r.json().optJSONObject("device_params");
                if (p != null) {
                    d.name = p.optString("device_display_name", d.name);
                    d.family = p.optString("device_family", d.family);
                }
                return new JSONObject();
            }
            case "users/devices": {
                Device d = me(r);
                if (del) {
                    String id = r.p("device_id") == null ? d.id : r.p("device_id");
                    // the client's device_id on every request is its native device id
                    d.user.devices.removeIf(x -> (x.id.equals(id) || x.nativeId.equals(id)) && b.tokens.remove(x.token) != null);
                    return new JSONObject();
                }
                JSONArray list = new JSONArray();
                for (Device x : d.user.devices) {
                    if (r.p("type") != null && !r.p("type").equalsIgnoreCase(x.type)) continue;
                    list.put(o("id", x.id, "name", x.name, "displayName", x.name, "family", x.family, "nativeId", x.nativeId, "type", x.type,
                            "osVersion", x.os, "clientVersion", x.client, "registrationTimestamp", utc(x.registered)));
                }
                return o("devices", list);
            }
            case "users/devices/multiple": {
                Device d = me(r);
                String type = r.p("type");
                d.user.devices.removeIf(x -> x != d && (type == null || type.equalsIgnoreCase(x.type)) && b.tokens.remove(x.token) != null);
                return new JSONObject();
            }
            case "users/contents/collections": { // the packs the user took from the store
                JSONArray taken = new JSONArray();
                for (String id : me(r).user.stickerPacks) taken.put(b.stickerPacks.get(id));
                return o("collections", taken);
            }
            case "users/contents/collections/collection/file": {
                User u = me(r).user;
                JSONObject pack = b.stickerPacks.get(r.p("collection_id"));
                if (pack == null) throw new Fail(404, 4004, "no such collection " + r.p("collection_id"));
                u.stickerPacks.add(pack.getString("collection_id")); // the user takes the pack
                r.reply(200, "application/zip", packZip(pack));
                return null;
            }
            case "users/contents/content/file":
                me(r);
                download(r, r.p("content_uuid"), 0);
                return null;

            // ---- the app's profile service (url_fring_services, answers unwrapped): the account, its devices and admins ----
            case "devices/profile/full": {
                User u = account(r);
                if (post) {
                    Device d = device(u, r.p("native_device_id"));
                    if (r.p("user_name") != null) u.firstName = r.p("user_name");
                    if (r.p("user_image_uri") != null) u.image = r.p("user_image_uri");
                    if (r.p("user_show_presence") != null) u.showPresence = Boolean.parseBoolean(r.p("user_show_presence"));
                    if (r.p("device_name") != null) d.name = r.p("device_name");
                    if (r.p("device_receive_group_calls") != null) d.receivesGroupCalls = Boolean.parseBoolean(r.p("device_receive_group_calls"));
                    r.reply(200, new JSONObject());
                    return null;
                }
                r.reply(200, fullProfile(u)); // this service answers unwrapped
                return null;
            }
            case "devices/profile": {
                // an admin of the domain names another user's device by its user (Admin settings, a member, a device)
                User u = account(r), named = b.find(r.p("userId"));
                Device d = device(named != null && named != u && u.groupAdmin ? named : u, r.p("native_device_id"));
                if (r.p("device_name") != null) d.name = r.p("device_name");
                if (r.p("device_receive_group_calls") != null) d.receivesGroupCalls = Boolean.parseBoolean(r.p("device_receive_group_calls"));
                r.reply(200, new JSONObject());
                return null;
            }
            case "groups/admin": {
                if (del) { // the account's device leaves it, as its owner or an admin asks
                    User admin = b.find(r.p("adminUserId")), owner = b.find(r.p("userId"));
                    if (admin == null || !admin.password.equals(r.p("adminPassword"))) throw new Fail(403, 403, "wrong user or password");
                    if (owner == null || owner != admin && !admin.groupAdmin) throw new Fail(403, 403, "not an admin of " + r.p("userId"));
                    Device d = device(owner, r.p("deviceId"));
                    owner.devices.remove(d);
                    b.tokens.remove(d.token);
                    r.reply(200, new JSONObject());
                    return null;
                }
                User src = account(r);
                if (b.find(r.p("groupId")) != src) throw new Fail(403, 403, "not this account's group " + r.p("groupId"));
                User dst = b.find(r.p("dstUser"));
                if (dst == null) throw new Fail(404, 4004, "no such user " + r.p("dstUser"));
                dst.groupAdmin = true;
                r.reply(200, new JSONObject());
                return null;
            }

            default:
                if (path.startsWith("users/mpv/")) return conference(me(r).user, r, path.substring(10));
                throw new Fail(404, 404, "no such path " + path);
        }
    }

    // ---- identity ----

    /** The device whose user access token came as key (or user_access_token / KANDY-* header). */
    Device me(Req r) throws Fail {
        String t = r.p("key");
        Device d = t == null ? null : b.tokens.get(t);
        if (d == null && r.p("user_access_token") != null) d = b.tokens.get(r.p("user_access_token"));
        if (d == null) throw new Fail(403, 403, "invalid user access token");
        d.user.lastSeen = System.currentTimeMillis();
        return d;
    }

    /** Whether key (with its secret, when given) is the domain's API key, a user's API key, or a token the backend issued. */
    boolean knownKey(String key, String secret) {
        if (empty(key)) return false;
        if (key.equals(b.domainKey)) return secret == null || secret.equals(b.domainSecret);
        for (User u : b.users.values()) {
            if (key.equals(u.apiKey)) return secret == null || secret.equals(u.apiSecret);
        }
        return b.domainTokens.containsKey(key) || b.tokens.containsKey(key);
    }

    /** The account signing an app-service request: registered_user with its password. */
    User account(Req r) throws Fail {
        User u = b.find(r.p("registered_user"));
        if (u == null || !u.password.equals(r.p("password"))) throw new Fail(403, 403, "wrong user or password");
        return u;
    }

    /** The user's billing status: the one a test set (Backend.setBilling), else unpaid: no credit, no packages, no numbers. */
    JSONObject billing(User u) throws Exception {
        if (u.billing != null) return u.billing;
        return o("credit", 0, "currency", "USD", "packages", new JSONArray(), "dids", new JSONArray());
    }

    /** The account's device with that native id. */
    Device device(User u, String nativeId) throws Fail {
        for (Device d : u.devices) if (d.nativeId.equals(nativeId) || d.id.equals(nativeId)) return d;
        throw new Fail(404, 4004, "no such device " + nativeId);
    }

    /** The account, its devices and its device group, as the profile service reads them. */
    JSONObject fullProfile(User u) throws Exception {
        JSONArray devices = new JSONArray();
        for (Device d : u.devices) {
            devices.put(o("device_id", d.nativeId, "device_name", d.name, "user_id", u.fullId, "device_receive_group_calls", d.receivesGroupCalls));
        }
        JSONObject user = o("number", u.phone, "account_name", (u.firstName + " " + u.lastName).trim(), "showPresence", u.showPresence,
                "user_group_admin", u.groupAdmin, "max_allowed_devices_for_account", String.valueOf(Backend.MAX_DEVICES),
                "active_devices_for_account", String.valueOf(u.devices.size()), "max_concurrent_calls", String.valueOf(u.devices.size()),
                "is_out_call_available", true);
        if (u.image != null) user.put("image", u.image);
        JSONArray groups = new JSONArray().put(o("group_id", u.fullId, "group_type", "device"));
        return o("profiles", new JSONArray().put(o("user", user, "devices", devices, "groups", groups)));
    }

    /** A sticker pack as its collection file: package.json, its icon and one SVG per sticker, named by content id. */
    byte[] packZip(JSONObject pack) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            zip.putNextEntry(new java.util.zip.ZipEntry("package.json"));
            zip.write(pack.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            JSONArray items = new JSONArray(pack.getJSONArray("items").toString());
            String icon = pack.getJSONObject("metadata").optString("package_image_uuid");
            if (!icon.isEmpty()) items.put(o("content_uuid", icon));
            for (int i = 0; i < items.length(); i++) {
                String id = items.getJSONObject(i).getString("content_uuid");
                zip.putNextEntry(new java.util.zip.ZipEntry(id + ".svg"));
                zip.write(b.files.get(id).data);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    void domain(Req r) throws Fail {
        String t = r.p("key");
        if (t == null || (!b.domainTokens.containsKey(t) && !b.tokens.containsKey(t))) throw new Fail(403, 403, "invalid domain access token");
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    /** A time as the device lists give it: yyyy-MM-dd'T'HH:mm:ss in UTC. */
    static String utc(long millis) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format.format(new java.util.Date(millis));
    }

    JSONObject credentials(Device d) throws Exception {
        User u = d.user;
        return o("full_user_id", u.fullId, "user_id", u.id, "domain_name", b.domain, "user_access_token", d.token,
                "user_api_key", u.apiKey, "user_api_secret", u.apiSecret, "device_id", d.id, "user_password", u.password,
                "user_data", userData(u));
    }

    static JSONObject userData(User u) throws Exception {
        return o("user_virtual_phone_number", "", "user_country_code", u.country, "user_phone_number", u.phone);
    }

    JSONObject configuration() throws Exception {
        String t = b.newToken();
        b.domainTokens.put(t, b.domain);
        // No REST_API_version: the gateway's versioned subscribe URL is built from the host alone
        // (default port), so the client is given the per-user subscribe form, which keeps the port.
        JSONObject gw = o("REST_server_address", Backend.LOOPBACK, "REST_server_port", b.port(), "REST_protocol", "http",
                "webSocket_server_address", Backend.LOOPBACK, "webSocket_server_port", b.socketPort(), "webSocket_secure", false,
                "webSocket_idle_timeout_seconds", Backend.IDLE_TIMEOUT, "ICE_servers", new JSONArray(),
                "subscription_expire_time_seconds", 3600, "disconnect_on_idle", true, "dtmf_tone_duration", 600);
        return o("domain_name", b.domain, "domain_access_token", t, "spidr_configuration", gw,
                "kandy_configuration", o("wakeup_destination_before_call_enabled", false, "is_call_termination_push_enabled", false,
                        "analytics_report_configuration", new JSONObject()));
    }

    JSONObject connect(Device d) throws Exception {
        d.user.logins++;
        JSONObject j = configuration(), c = credentials(d);
        for (Iterator<String> it = c.keys(); it.hasNext(); ) {
            String k = it.next();
            j.put(k, c.get(k));
        }
        int port = b.socketPort();
        j.put("server_timestamp", System.currentTimeMillis());
        j.put("push_configuration", o("is_enabled", true, "data_server_url", Backend.LOOPBACK + ":" + port, "data_server_port", port,
                "is_secure", false, "keep_alive_interval_max", 60, "keep_alive_interval_min", 30,
                "reconnection_interval_max", 60, "reconnection_interval_min", 5));
        return j;
    }

    // ---- contacts and profiles ----

    /**
     * A stored personal contact as the book serves it: the contact's fields at the top, with its
     * contact_id and contact_type, and each of its numbers that is a user's with that user's server_identifier.
     */
    JSONObject personalEntry(User me, JSONObject stored) throws Exception {
        JSONObject inner = stored.optJSONObject("contact");
        JSONObject e = new JSONObject((inner == null ? stored : inner).toString());
        JSONArray phones = e.optJSONArray("phones_list");
        for (int i = 0; phones != null && i < phones.length(); i++) {
            JSONObject p = phones.getJSONObject(i);
            User x = Backend.digits(p.optString("value")).length() < 6 ? null : b.byNumber(me.country, p.optString("value"));
            if (x != null) p.put("server_identifier", o("domain_name", b.domain, "user_id", x.id, "record_type", 0, "record_association_type", 1, "full_user_id", x.fullId));
        }
        e.put("contact_id", stored.get("contact_id"));
        if (stored.has("contact_type")) e.put("contact_type", stored.get("contact_type"));
        return e;
    }

    JSONObject profile(User u) throws Exception {
        return o("first_name", u.firstName, "last_name", u.lastName, "full_user_id", u.fullId, "image_details", u.image,
                "user_data", userData(u));
    }

    /** Registered users whose numbers are in the user's uploaded book. */
    JSONArray hints(User me) throws Exception {
        JSONArray hints = new JSONArray();
        for (int i = 0; i < me.book.size(); i++) {
            JSONObject c = me.book.get(i);
            List<String> numbers = new ArrayList<>();
            JSONArray ns = c.optJSONArray("numbers");
            for (int k = 0; ns != null && k < ns.length(); k++) numbers.add(ns.optString(k));
            JSONObject inner = c.optJSONObject("contact");
            JSONArray ps = inner == null ? null : inner.optJSONArray("phones_list");
            for (int k = 0; ps != null && k < ps.length(); k++) numbers.add(ps.getJSONObject(k).optString("value"));
            for (String n : numbers) {
                String dn = Backend.digits(n);
                if (dn.length() < 6) continue;
                User x = b.byNumber(me.country, n);
                if (x == null || x == me) continue;
                hints.put(o("firstName", c.optString("firstName"), "lastName", c.optString("lastName"), "contactId", String.valueOf(i),
                        "user_id", x.id, "full_user_id", x.fullId, "domain_name", b.domain, "number", n, "hintType", "community",
                        "user_profile", profile(x)));
                break;
            }
        }
        return hints;
    }

    // ---- messages ----

    /** Stores and relays a message (keep) or a transient event such as typing, 1:1 or to a group. */
    JSONObject send(User me, JSONObject m, boolean toGroup, boolean keep) throws Exception {
        if (m == null) throw new Fail(200, 2002, "missing message");
        long now = System.currentTimeMillis();
        if (!m.has("UUID")) m.put("UUID", uuid());
        m.put("timestamp", now).put("sender", o("full_user_id", me.fullId));
        List<User> to = new ArrayList<>();
        if (toGroup) {
            Group g = member(me, m.optString("group_id"));
            m.put("group_id", g.id + "@" + b.domain);
            if (!m.has("messageType")) m.put("messageType", "groupChat");
            for (String f : g.members) if (!f.equals(me.fullId)) to.add(b.users.get(f));
        } else {
            User x = b.find(m.optString("destination"));
            if (x == null) throw new Fail(200, 4004, "unknown destination " + m.optString("destination"));
            m.put("destination", x.fullId);
            if (!m.has("messageType")) m.put("messageType", "chat");
            to.add(x);
        }
        if (keep) me.history.add(m);
        for (User x : to) {
            if (x == null || x.blocked.contains(me.fullId)) continue;
            JSONObject copy = new JSONObject(m.toString());
            if (keep) x.history.add(copy);
            b.deliver(x, copy, keep);
        }
        User echo = toGroup ? null : to.get(0);
        if (echo != null && keep && echo.id.equals(Backend.ECHO) && me != echo) { // the echo user takes the message and sends it back a second later
            JSONObject back = new JSONObject(m.toString()).put("destination", me.fullId);
            back.remove("UUID");
            b.later(1000, () -> {
                ack(echo, new JSONArray().put(m.getString("UUID")));
                send(echo, back, false, true);
            });
        }
        return o("UUID", m.get("UUID"), "timestamp", now);
    }

    JSONObject receipt(String type, String id, User from) throws Exception {
        return o("UUID", id, "messageType", type, "timestamp", System.currentTimeMillis(), "destination", from.fullId,
                "sender", o("full_user_id", from.fullId));
    }

    /** Drops acked events; a message acked by its recipient is reported delivered to its sender. */
    void ack(User u, JSONArray ids) throws Exception {
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.getString(i);
            for (Iterator<JSONObject> it = u.pending.values().iterator(); it.hasNext(); ) {
                JSONObject e = it.next();
                if (!e.optString("UUID").equals(id)) continue;
                it.remove();
                String type = e.optString("messageType");
                JSONObject s = e.optJSONObject("sender");
                User from = s == null ? null : b.users.get(s.optString("full_user_id"));
                if ((type.equals("chat") || type.equals("groupChat")) && from != null && from != u) {
                    b.deliver(from, receipt("chatRemoteAck", id, u), true);
                }
            }
        }
    }

    /** The conversation an event belongs to, seen by u: "group:<id>" or the other user's full id. */
    String conversationOf(User u, JSONObject m) {
        if (m.has("group_id")) return "group:" + local(m.optString("group_id"));
        JSONObject s = m.optJSONObject("sender");
        String from = s == null ? "" : s.optString("full_user_id");
        return from.equals(u.fullId) ? m.optString("destination") : from;
    }

    JSONObject conversation(User u, Req r) throws Exception {
        String id = r.p("conversation_id");
        User peer = b.find(id);
        String key = "group".equals(r.p("conversation_type")) ? "group:" + local(id) : peer == null ? id : peer.fullId;
        int limit = r.p("number_of_records") == null ? 50 : Integer.parseInt(r.p("number_of_records"));
        long before = r.p("timestamp") == null ? Long.MAX_VALUE : Long.parseLong(r.p("timestamp"));
        JSONArray out = new JSONArray();
        int left = 0;
        for (int i = u.history.size() - 1; i >= 0; i--) {
            JSONObject m = u.history.get(i);
            if (!key.equals(conversationOf(u, m)) || m.optLong("timestamp") >= before) continue;
            if (out.length() < limit) out.put(m);
            else left++;
        }
        return o("messages", out, "end_of_events", left == 0, "server_timestamp", System.currentTimeMillis());
    }

    JSONObject wrapper(User u, Req r) throws Exception {
        long before = r.p("timestamp") == null ? Long.MAX_VALUE : Long.parseLong(r.p("timestamp"));
        Map<String, JSONObject> last = new LinkedHashMap<>();
        for (JSONObject m : u.history) if (m.optLong("timestamp") < before) last.put(conversationOf(u, m), m);
        JSONArray conversations = new JSONArray(), messages = new JSONArray();
        int groupsCount = 0;
        for (Map.Entry<String, JSONObject> e : last.entrySet()) {
            boolean group = e.getKey().startsWith("group:");
            groupsCount += group ? 1 : 0;
            conversations.put(group ? o("conversation_type", "group_chat", "group_id", e.getKey().substring(6) + "@" + b.domain)
                    : o("conversation_type", "single_chat", "destination", e.getKey()));
            messages.put(e.getValue());
        }
        return o("conversations", conversations, "messages", messages, "end_of_events", true, "total_num_of_conversations", last.size(),
                "total_num_of_conversation_groups", groupsCount, "total_num_of_conversation_singles", last.size() - groupsCount,
                "server_timestamp", System.currentTimeMillis());
    }

    JSONObject deleteConversations(User u, JSONArray ids) throws Exception {
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.getString(i);
            User peer = b.find(id);
            u.history.removeIf(m -> {
                String c = conversationOf(u, m);
                return c.equals(peer == null ? "" : peer.fullId) || c.equals("group:" + local(id));
            });
        }
        return new JSONObject();
    }

    // ---- groups ----

    static String local(String id) {
        return id == null ? "" : id.contains("@") ? id.substring(0, id.indexOf('@')) : id;
    }

    Group member(User u, String groupId) throws Fail {
        Group g = b.groups.get(local(groupId));
        if (g == null || !g.members.contains(u.fullId)) throw new Fail(200, 4004, "no such group " + groupId);
        return g;
    }

    JSONObject group(Group g, User u) throws Exception {
        JSONArray members = new JSONArray(), owners = new JSONArray();
        for (String m : g.members) members.put(o("full_user_id", m, "muted", g.muted.contains(m)));
        for (String m : g.owners) owners.put(o("full_user_id", m));
        return o("group_id", g.id + "@" + b.domain, "group_name", g.name, "group_image", g.image, "max_members", 100,
                "creation_time", g.created, "muted", g.muted.contains(u.fullId), "members", members, "owners", owners);
    }

    JSONObject event(Group g, User from, String type) throws Exception {
        return o("UUID", uuid(), "messageType", type, "timestamp", System.currentTimeMillis(), "group_id", g.id + "@" + b.domain,
                "sender", o("full_user_id", from.fullId));
    }

    /** Sends a group change to every member but its author; the history of each member (author too) keeps it, as it keeps messages. */
    void groupEvent(Group g, User from, String type, JSONObject fields) throws Exception {
        for (String f : g.members) {
            User x = b.users.get(f);
            if (x == null) continue;
            JSONObject e = event(g, from, type);
            for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
                String k = it.next();
                e.put(k, fields.get(k));
            }
            x.history.add(new JSONObject(e.toString()));
            if (x != from) b.deliver(x, e, true);
        }
    }

    // ---- files ----

    static String mimeOf(String contentType) {
        String t = contentType == null ? "" : contentType.toLowerCase(Locale.US);
        if (t.contains("/")) return t;
        switch (t) {
            case "image": return "image/jpeg";
            case "video": return "video/mp4";
            case "audio": return "audio/amr";
            case "contact": return "text/x-vcard";
            case "text": return "text/plain";
            default: return "application/octet-stream";
        }
    }

    /** The multipart "file" part (or the whole body when not multipart). */
    static Blob upload(Req r, String contentType) {
        Map<String, Blob> parts = multipart(r);
        Blob f = parts.containsKey("file") ? parts.get("file") : new Blob(r.body, null);
        if (f.mime == null || f.mime.isEmpty() || f.mime.startsWith("application/octet") && contentType != null) f.mime = mimeOf(contentType);
        return f;
    }

    static Map<String, Blob> multipart(Req r) {
        Map<String, Blob> parts = new HashMap<>();
        String ct = r.header("Content-Type");
        int at = ct == null ? -1 : ct.indexOf("boundary=");
        if (at < 0) return parts;
        String boundary = "--" + ct.substring(at + 9).replace("\"", "").split(";")[0].trim();
        String all = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head), lower = headers.toLowerCase(Locale.US);
            int n = lower.indexOf("name=\"");
            if (n < 0) continue;
            String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
            String data = part.substring(head + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            int t = lower.indexOf("content-type:");
            String mime = t < 0 ? null : headers.substring(t + 13).split("\r\n")[0].trim();
            parts.put(name, new Blob(data.getBytes(StandardCharsets.ISO_8859_1), mime));
        }
        return parts;
    }

    void download(Req r, String id, int thumbnail) throws Exception {
        Blob f = id == null ? null : b.files.get(id);
        if (f == null) throw new Fail(404, 4004, "no such content " + id);
        byte[] data = f.data;
        String mime = f.mime;
        if (thumbnail > 0 && f.mime.startsWith("image")) {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
            if (img != null && Math.max(img.getWidth(), img.getHeight()) > thumbnail) {
                double s = (double) thumbnail / Math.max(img.getWidth(), img.getHeight());
                int w = Math.max(1, (int) (img.getWidth() * s)), h = Math.max(1, (int) (img.getHeight() * s));
                BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                small.getGraphics().drawImage(img.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(small, "jpg", out);
                data = out.toByteArray();
                mime = "image/jpeg";
            }
        }
        r.reply(200, mime, data);
    }

    // ---- conference rooms ----

    JSONObject conference(User u, Req r, String op) throws Exception {
        Conference c = b.conferences.get(r.p("conference_id"));
        if (op.equals("conference")) {
            c = new Conference();
            c.id = uuid();
            c.pin = String.valueOf(1000 + b.random.nextInt(9000));
            c.admin = u.fullId;
            b.conferences.put(c.id, c);
            return invite(u, c, r.json()).put("conference_details", details(c));
        }
        if (c == null) throw new Fail(200, 4004, "no such conference");
        long now = System.currentTimeMillis();
        JSONObject mine = c.participants.get(u.fullId);
        switch (op) {
            case "invite":
                return invite(u, c, r.json());
            case "join":
                if (mine == null) {
                    mine = o("participant_id", uuid(), "participant_nick_name", r.p("user_nick_name") == null ? u.id : r.p("user_nick_name"),
                            "call_state", o("audio_state", "unmuted", "video_state", "disabled"), "joined", now);
                    c.participants.put(u.fullId, mine);
                    roomEvent(c, u, "true".equals(r.p("register_for_event")), "participantJoinedConference", mine.getString("participant_id"));
                }
                return o("participant_id", mine.getString("participant_id"), "conference_details", details(c));
            case "leave":
                if (c.participants.remove(u.fullId) != null) roomEvent(c, u, false, "participantLeftConference", mine.getString("participant_id"));
                return new JSONObject();
            case "status": {
                JSONArray ps = new JSONArray(), admins = new JSONArray();
                for (Map.Entry<String, JSONObject> e : c.participants.entrySet()) {
                    ps.put(new JSONObject(e.getValue().toString()).put("call_duration_in_seconds", (now - e.getValue().getLong("joined")) / 1000));
                    if (e.getKey().equals(c.admin)) admins.put(o("participant_id", e.getValue().getString("participant_id")));
                }
                return o("participants", ps, "administrators", admins, "invitees", c.invitees, "call_duration_in_seconds", (now - c.started) / 1000,
                        "participant_id", mine == null ? "" : mine.getString("participant_id"));
            }
            case "control": {
                JSONObject done = new JSONObject(), fail = new JSONObject();
                JSONArray list = r.json().optJSONArray("control_participants");
                for (int i = 0; list != null && i < list.length(); i++) {
                    String pid = list.getJSONObject(i).optString("participant_id"), action = list.getJSONObject(i).optString("action");
                    JSONObject t = null;
                    for (JSONObject p : c.participants.values()) if (p.getString("participant_id").equals(pid)) t = p;
                    boolean ok = t != null && u.fullId.equals(c.admin);
                    if (ok && action.matches("(un)?mute.*")) t.getJSONObject("call_state").put("audio_state", action.startsWith("mute") ? "muted" : "unmuted");
                    if (ok && action.matches("remove|kick|drop")) c.participants.values().remove(t);
                    JSONObject into = ok ? done : fail;
                    if (!into.has(action)) into.put(action, new JSONArray());
                    into.getJSONArray(action).put(ok ? o("target", pid) : o("target", pid, "reason", t == null ? "no such participant" : "not the administrator", "status_code", 403));
                }
                return o("report", o("done", done, "fail", fail));
            }
            default:
                throw new Fail(404, 404, "no such conference operation " + op);
        }
    }

    /** ip_access is the bridge's user name; callers call it in their own domain. */
    JSONObject details(Conference c) throws Exception {
        return o("conference_id", c.id, "ip_access", "conference-" + c.id, "pstn_access", "", "pin_code", c.pin, "invite_method", "chat");
    }

    /**
     * Chat invitees who are users get a conferenceInvite event; SMS, e-mail and call invitations need
     * outside services and fail. The lists come under "invitees", as the SDK sends them.
     */
    JSONObject invite(User u, Conference c, JSONObject request) throws Exception {
        JSONObject body = request.optJSONObject("invitees") == null ? new JSONObject() : request.getJSONObject("invitees");
        JSONArray chat = body.optJSONArray("invite_by_chat"), ok = c.invitees.optJSONArray("invite_by_chat"), now = new JSONArray(), bad = new JSONArray();
        if (ok == null) c.invitees.put("invite_by_chat", ok = new JSONArray());
        for (int i = 0; chat != null && i < chat.length(); i++) {
            User x = b.find(chat.getJSONObject(i).optString("invitee"));
            if (x == null) {
                bad.put(chat.getJSONObject(i));
                continue;
            }
            ok.put(o("invitee", x.fullId));
            now.put(o("invitee", x.fullId));
            b.deliver(x, o("UUID", uuid(), "messageType", "conferenceInvite", "timestamp", System.currentTimeMillis(), "destination", x.fullId,
                    "sender", o("full_user_id", u.fullId), "conference_details", details(c)), true);
        }
        JSONArray none = new JSONArray();
        return o("invitees_success", o("invite_by_chat", now, "invite_by_sms", none, "invite_by_email", none, "invite_by_call", none),
                "invitees_failures", o("invite_by_chat", bad, "invite_by_sms", body.optJSONArray("invite_by_sms") == null ? none : body.get("invite_by_sms"),
                        "invite_by_email", body.optJSONArray("invite_by_email") == null ? none : body.get("invite_by_email")));
    }

    /** To the room's participants but the one it is from, and to that one too when it asked for the room's events (a join's register_for_event). */
    void roomEvent(Conference c, User from, boolean toFrom, String type, String participantId) throws Exception {
        for (String f : c.participants.keySet()) {
            User x = b.users.get(f);
            if (x != null && (x != from || toFrom)) b.deliver(x, o("UUID", uuid(), "messageType", type, "timestamp", System.currentTimeMillis(), "destination", x.fullId,
                    "sender", o("full_user_id", from.fullId), "conference_details", details(c), "participant_id", participantId), true);
        }
    }

    // ---- the app's own service paths (url_fring_services, url_content_server) ----

    void appSide(Req r) throws Exception {
        if (r.path.startsWith("/Upload")) {
            Map<String, Blob> parts = multipart(r);
            Blob f = parts.get("file");
            if (f == null) throw new Fail(400, 400, "no file part");
            JSONObject data = parts.containsKey("data") ? new JSONObject(new String(parts.get("data").data, StandardCharsets.UTF_8)) : new JSONObject();
            if (f.mime == null) f.mime = mimeOf(data.optString("contentType"));
            String key = uuid();
            b.files.put(key, f);
            r.reply(200, o("contentKey", key, "tumbnailKey", key));
        } else if (r.path.startsWith("/Download")) {
            download(r, r.query.get("key"), 0);
        } else {
            // registrations/account/authenticate: the account name may be a full id, user id or number
            JSONObject j = r.json();
            User u = b.find(j.optString("accountName"));
            if (u == null) r.reply(401, o("code", 1));
            else if (!u.password.equals(j.optString("accountPassword"))) r.reply(401, o("code", 2));
            else r.reply(200, o("code", 0, "full_user_id", u.fullId));
        }
    }
}
