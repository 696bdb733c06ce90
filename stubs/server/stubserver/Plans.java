// Stand-in for the app's servers: reading plans and the home screen, personalised with what each
// user (by token) sent before. Not the real service.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import stubserver.StubServer.BadRequest;
import stubserver.StubServer.Reply;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves reading plans loaded once from plans.json and sorted by their "s" value, and keeps each
 * user's progress and every rating only in in-memory maps keyed by the token string. The read
 * calls (list, sections, sectionContents, search, home) shape the stored plan JSON for the
 * requested language, and through plan and section they add the caller's start date, done flags,
 * completion percentage, own rating and average rating. Every write call answers 401 when the user
 * is null. Completion and startDate create the user's plan record through join on first use,
 * starting it today, and leave removes that record. Home shows the first featured plan's section
 * for the given day, counted in days or weeks from the user's start, together with that section's
 * detail arrays drawn from Content.
 */
final class Plans {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Content type -> note kind, how the detail is matched ("id", "number", or "content" id), detail key. */
    private static final Map<String, String[]> DETAILS = Map.ofEntries(
            Map.entry("scripture_knowhys", new String[]{"knowhy", "number"}),
            Map.entry("evc_evidences", new String[]{"evidence", "number"}),
            Map.entry("scripture_images", new String[]{"image", "content"}),
            Map.entry("scripture_charts", new String[]{"chart", "content"}),
            Map.entry("scripture_videos", new String[]{"video", "content"}),
            Map.entry("scripture_quotes", new String[]{"quote", "id"}),
            Map.entry("commentary_comments", new String[]{"commentary", "id"}),
            Map.entry("scripture_qas", new String[]{"qa", "id"}),
            Map.entry("pgpcinsights_posts", new String[]{"pgp", "id"}),
            Map.entry("scripture_bios", new String[]{"bio", "id"}),
            Map.entry("scripture_speakers", new String[]{"speaker", "id"}),
            Map.entry("scripture_snippets", new String[]{"snippet", "id"}));

    /** One user's progress on one plan. */
    private static final class UserPlan {
        String created, start, updated;
        final Map<Integer, Boolean> done = new LinkedHashMap<>();
    }

    private final Content content;
    private final List<JsonObject> plans = new ArrayList<>();
    private final Map<String, Map<Integer, UserPlan>> progress = new HashMap<>();
    private final Map<Integer, Map<String, Integer>> ratings = new HashMap<>();

    Plans(Content content) {
        this.content = content;
        StubServer.load("plans.json").getAsJsonArray().forEach(p -> plans.add(p.getAsJsonObject()));
        plans.sort(Comparator.comparingInt(p -> p.get("s").getAsInt()));
    }

    // ---- reads

    JsonArray list(String lang, String user) {
        JsonArray out = new JsonArray();
        for (JsonObject p : plans) out.add(plan(p, lang, user));
        return out;
    }

    Reply sections(int planId, String lang, String user) {
        JsonObject p = byId(planId);
        if (p == null) return Reply.error(404, "Unknown plan");
        JsonObject lp = Content.loc(p, lang).getAsJsonObject(), o = new JsonObject();
        o.addProperty("id", planId);
        o.add("ti", lp.get("ti"));
        o.addProperty("da", days(p));
        o.add("md", lp.get("md"));
        JsonArray s = new JsonArray();
        for (JsonElement sec : p.getAsJsonArray("sections")) s.add(section(p, sec.getAsJsonObject(), lang, user));
        o.add("s", s);
        return Reply.ok(o);
    }

    Reply sectionContents(int planId, int sectionId, String lang) {
        JsonObject p = byId(planId), sec = p == null ? null : sectionById(p, sectionId);
        if (sec == null) return Reply.error(404, "Unknown plan section");
        return Reply.ok(details(sec, lang));
    }

    JsonObject search(String q, String lang, int from, int size, String user) {
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject p : q.isBlank() ? List.<JsonObject>of() : plans) {
            JsonObject lp = Content.loc(p, lang).getAsJsonObject();
            JsonObject hit = Content.textHit(List.of(Content.clean(Content.str(lp, "ti")), Content.clean(Content.str(lp, "d"))), q);
            if (hit == null) continue;
            JsonArray type = new JsonArray();
            type.add("reading_plan");
            hit.add("type", type);
            hit.add("data", plan(p, lang, user));
            hits.add(hit);
        }
        return Content.page(hits, from, size);
    }

    Reply home(String date, String lang, String user) {
        LocalDate day;
        try {
            day = date.isEmpty() ? LocalDate.now() : LocalDate.parse(date);
        } catch (DateTimeParseException e) {
            throw new BadRequest("date must be yyyy-MM-dd");
        }
        JsonObject h = Content.loc(content.home, lang).getAsJsonObject(), o = new JsonObject();
        o.addProperty("u", user == null ? "" : user);
        o.add("ti", h.get("ti"));
        o.addProperty("d", day.toString());
        for (String b : List.of("button_cfm", "button_study_scriptures", "button_study_plans")) if (h.has(b)) o.add(b, h.get(b));
        JsonArray featured = new JsonArray(), mine = new JsonArray();
        for (JsonElement id : h.getAsJsonArray("featured_plans")) {
            JsonObject p = byId(id.getAsInt());
            if (p != null) featured.add(plan(p, lang, user));
        }
        for (JsonObject p : plans) if (userPlan(user, p) != null) mine.add(plan(p, lang, user));
        o.add("on_home_plans", featured);
        o.add("my_plans", mine);
        if (featured.size() > 0) {
            JsonObject p = byId(featured.get(0).getAsJsonObject().get("id").getAsInt());
            JsonObject sec = sectionForDay(p, userPlan(user, p), day);
            o.add("on_home_plans_section", section(p, sec, lang, user));
            o.add("on_home_plans_section_contents", details(sec, lang));
        }
        o.add("videos", content.homeVideos(lang));
        o.add("articles", content.homeArticles(lang));
        o.add("sod", content.studyOfDay(day.getDayOfYear(), lang));
        return Reply.ok(o);
    }

    // ---- writes (need a token)

    Reply completion(int planId, JsonObject body, String user) {
        JsonObject p = byId(planId);
        if (user == null) return unauthorized();
        if (p == null) return Reply.error(404, "Unknown plan");
        Map<Integer, Boolean> flags = new LinkedHashMap<>();
        if (body.has("completions")) for (JsonElement e : body.getAsJsonArray("completions")) {
            JsonObject c = e.getAsJsonObject();
            if (!c.has("id") || !c.has("c") || contentById(p, c.get("id").getAsInt()) == null) return Reply.flag("saved", false);
            flags.put(c.get("id").getAsInt(), c.get("c").getAsBoolean());
        }
        UserPlan up = join(user, planId);
        up.done.putAll(flags);
        up.updated = now();
        return Reply.flag("saved", true);
    }

    Reply rating(int planId, JsonObject body, String user) {
        if (user == null) return unauthorized();
        if (byId(planId) == null) return Reply.error(404, "Unknown plan");
        int rating = body.has("rating") ? body.get("rating").getAsInt() : 0;
        if (rating < 1 || rating > 5) return Reply.flag("saved", false);
        ratings.computeIfAbsent(planId, k -> new HashMap<>()).put(user, rating);
        return Reply.flag("saved", true);
    }

    Reply leave(int planId, String user) {
        if (user == null) return unauthorized();
        Map<Integer, UserPlan> mine = progress.get(user);
        if (byId(planId) == null || mine == null || mine.remove(planId) == null) return Reply.error(404, "Plan not started");
        return Reply.flag("deleted", true);
    }

    Reply startDate(int planId, JsonObject body, String user) {
        if (user == null) return unauthorized();
        if (byId(planId) == null) return Reply.error(404, "Unknown plan");
        LocalDate start;
        try {
            // The app's date picker sends months and days unpadded ("2024-3-5").
            start = LocalDate.parse(Content.str(body, "start_at"), DateTimeFormatter.ofPattern("y-M-d"));
        } catch (DateTimeParseException e) {
            return Reply.flag("saved", false);
        }
        UserPlan up = join(user, planId);
        up.start = start.toString();
        up.updated = now();
        return Reply.flag("saved", true);
    }

    // ---- shaping

    /** The plan's short-key object, with the caller's start, completion and rating. */
    private JsonObject plan(JsonObject p, String lang, String user) {
        JsonObject o = Content.loc(p, lang).getAsJsonObject();
        o.remove("sections");
        int id = p.get("id").getAsInt();
        o.addProperty("ts", p.getAsJsonArray("sections").size());
        o.addProperty("da", days(p));
        if (!o.has("st")) o.addProperty("st", "");
        Map<String, Integer> rs = ratings.getOrDefault(id, Map.of());
        o.addProperty("rtg", rs.isEmpty() ? 0 : Math.round((float) rs.values().stream().mapToInt(Integer::intValue).sum() / rs.size()));
        o.addProperty("rt", user == null ? 0 : rs.getOrDefault(user, 0));
        UserPlan up = userPlan(user, p);
        o.addProperty("us", up == null ? "" : user);
        o.addProperty("c", up == null ? 0 : completion(p, up));
        o.addProperty("ust", up == null ? "" : up.start);
        o.addProperty("uscat", up == null ? "" : up.created);
        o.addProperty("usuat", up == null ? "" : up.updated);
        return o;
    }

    /** round(100 * completed required contents / required contents). */
    private static int completion(JsonObject p, UserPlan up) {
        int required = 0, done = 0;
        for (JsonElement sec : p.getAsJsonArray("sections"))
            for (JsonElement c : sec.getAsJsonObject().getAsJsonArray("cs"))
                if (c.getAsJsonObject().get("r").getAsInt() == 1) {
                    required++;
                    if (up.done.getOrDefault(c.getAsJsonObject().get("id").getAsInt(), false)) done++;
                }
        return required == 0 ? 0 : Math.round(100f * done / required);
    }

    private JsonObject section(JsonObject p, JsonObject sec, String lang, String user) {
        JsonObject ls = Content.loc(sec, lang).getAsJsonObject(), o = new JsonObject();
        UserPlan up = userPlan(user, p);
        o.add("id", ls.get("id"));
        o.add("ti", ls.get("ti"));
        o.add("dn", ls.get("dn"));
        JsonArray cs = new JsonArray();
        for (JsonElement e : ls.getAsJsonArray("cs")) {
            JsonObject c = e.getAsJsonObject(), out = new JsonObject();
            int id = c.get("id").getAsInt();
            out.addProperty("id", id);
            out.addProperty("oid", c.has("oid") ? c.get("oid").getAsInt() : 0);
            out.addProperty("oim", c.has("oim") ? c.get("oim").getAsInt() : 0);
            out.addProperty("oie", Content.str(c, "oie"));
            out.add("ot", c.get("ot"));
            out.addProperty("oti", objectTitle(c, lang));
            out.addProperty("rf", Content.str(c, "rf"));
            out.add("r", c.get("r"));
            out.addProperty("c", up != null && up.done.getOrDefault(id, false));
            if (c.has("mt")) out.add("mt", c.get("mt"));
            if (c.has("mdu")) out.add("mdu", c.get("mdu"));
            cs.add(out);
        }
        o.add("cs", cs);
        return o;
    }

    private String objectTitle(JsonObject c, String lang) {
        if (Content.str(c, "ot").equals("scripture_references")) return Content.str(c, "rf");
        JsonObject note = noteOf(c);
        return note == null ? "" : Content.titleOf(Content.loc(note, lang).getAsJsonObject());
    }

    private JsonObject noteOf(JsonObject c) {
        String[] d = DETAILS.get(Content.str(c, "ot"));
        if (d == null || !c.has("oid")) return null;
        return content.note(d[0], d[1].equals("number") ? "number" : "id", c.get("oid").getAsInt());
    }

    /** The 13 detail arrays of a section, each entry matched the way the app looks it up. */
    private JsonObject details(JsonObject sec, String lang) {
        JsonObject o = new JsonObject();
        for (String key : List.of("qas", "pgpcinsights", "evidences", "references", "knowhys", "bios", "snippets", "charts",
                "commentaries", "images", "quotes", "speakers", "videos")) o.add(key, new JsonArray());
        for (JsonElement e : sec.getAsJsonArray("cs")) {
            JsonObject c = e.getAsJsonObject();
            if (Content.str(c, "ot").equals("scripture_references")) {
                for (String rf : Content.str(c, "rf").split(";"))
                    if (!rf.isBlank()) o.getAsJsonArray("references").add(content.referenceEntry(rf.trim(), lang));
                continue;
            }
            JsonObject note = noteOf(c);
            if (note == null) continue;
            Content.Kind kind = Content.kindOf(note);
            JsonObject detail = content.full(note, lang);
            if (DETAILS.get(Content.str(c, "ot"))[1].equals("content")) {
                detail.addProperty("object_id", note.get("id").getAsInt());
                detail.add("id", c.get("id"));
            }
            o.getAsJsonArray(kind.planKey()).add(detail);
        }
        return o;
    }

    /** The section for a day: counted from the user's start (1 if not started), weeks for "(by week)" plans. */
    private static JsonObject sectionForDay(JsonObject p, UserPlan up, LocalDate day) {
        JsonArray secs = p.getAsJsonArray("sections");
        long n = 1;
        if (up != null) {
            long days = ChronoUnit.DAYS.between(LocalDate.parse(up.start), day);
            n = (Content.str(p, "tp").contains("week") ? days / 7 : days) + 1;
        }
        n = Math.max(1, Math.min(secs.size(), n));
        for (JsonElement s : secs) if (s.getAsJsonObject().get("dn").getAsInt() == n) return s.getAsJsonObject();
        return secs.get((int) n - 1).getAsJsonObject();
    }

    // ---- lookups and state

    private UserPlan join(String user, int planId) {
        return progress.computeIfAbsent(user, k -> new HashMap<>()).computeIfAbsent(planId, k -> {
            UserPlan up = new UserPlan();
            up.created = now();
            up.updated = up.created;
            up.start = LocalDate.now().toString();
            return up;
        });
    }

    private UserPlan userPlan(String user, JsonObject p) {
        return user == null ? null : progress.getOrDefault(user, Map.of()).get(p.get("id").getAsInt());
    }

    private JsonObject byId(int id) {
        for (JsonObject p : plans) if (p.get("id").getAsInt() == id) return p;
        return null;
    }

    private static JsonObject sectionById(JsonObject p, int id) {
        for (JsonElement s : p.getAsJsonArray("sections")) if (s.getAsJsonObject().get("id").getAsInt() == id) return s.getAsJsonObject();
        return null;
    }

    private static JsonObject contentById(JsonObject p, int id) {
        for (JsonElement s : p.getAsJsonArray("sections"))
            for (JsonElement c : s.getAsJsonObject().getAsJsonArray("cs")) if (c.getAsJsonObject().get("id").getAsInt() == id) return c.getAsJsonObject();
        return null;
    }

    private static int days(JsonObject p) {
        int max = 0;
        for (JsonElement s : p.getAsJsonArray("sections")) max = Math.max(max, s.getAsJsonObject().get("dn").getAsInt());
        return max;
    }

    private static String now() {
        return LocalDateTime.now().format(STAMP);
    }

    private static Reply unauthorized() {
        Reply r = Reply.flag("saved", false);
        return new Reply(401, r.body);
    }
}
