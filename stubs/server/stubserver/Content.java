// Stand-in for the app's servers: scripture, study notes, suggestions, search, news and snippets,
// all computed from the data files in stubserver/data. Not the real service.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import stubserver.StubServer.BadRequest;
import stubserver.StubServer.Reply;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class Content {

    /** A kind of study note and its names: compact key (books/contents), full key (verse contents),
     *  plan-detail key, search type, and how the compact form is made ("short=field", @file, @place). */
    record Kind(String name, String compactKey, String fullKey, String planKey, String searchType, String compact) {}

    static final List<Kind> KINDS = List.of(
            new Kind("knowhy", "scripture_knowhys", "scripture_knowhys", "knowhys", "knowhys", "id,ti=title,th=img100,sb=number"),
            new Kind("evidence", "evc_evidences", "evc_evidences", "evidences", null, "id,ti=title,th=img100,sb=number"),
            new Kind("video", "scripture_videos", "scripture_videos", "videos", "video", "id,ti=title,sb=author,url=youtube_url,d=duration,cr=created,chn=channel"),
            new Kind("speaker", "scripture_speakers", "speakers", "speakers", "speaker", "ti=name,sb=info"),
            new Kind("image", "scripture_images", "scripture_images", "images", "images", "id,ti=title,sb=author,th=@file,s=seed"),
            new Kind("chart", "scripture_charts", "scripture_charts", "charts", "charts", "id,ti=title,sb=author,th=@file,s=seed"),
            new Kind("quote", "scripture_quotes", "quotes", "quotes", "quote", "id,ti=title,sb=citation"),
            new Kind("commentary", "commentaries", "commentaries", "commentaries", null, "id,ti=title,sb=citation"),
            new Kind("qa", "scripture_qas", "qas", "qas", "qa", "id,ti=title,sb=html"),
            new Kind("pgp", "pgpcinsights_posts", "pgpcinsights", "pgpcinsights", "pgpcinsight", "id,ti=title,th=img100,sb=full_number"),
            new Kind("bio", "scripture_bios", "bios", "bios", null, "ti=name"),
            new Kind("timeline", "scripture_timeline", "timeline", null, null, "ti=name,s=time"),
            new Kind("geo:L", "geo_locations", "geo_locations", null, "geo_location", "ti=@place"),
            new Kind("geo:C", "geo_cities", "geo_cities", null, "cities", "ti=@place"),
            new Kind("geo:S", "geo_sites", "geo_sites", null, "sites", "ti=@place"),
            new Kind("geo:R", "geo_rooms", "geo_rooms", null, "rooms", "ti=@place"),
            new Kind("snippet", null, null, "snippets", null, ""));

    static final List<String> MEDIA = List.of("image", "chart", "video");
    static final List<String> INSIGHTS = List.of("qa", "knowhy", "pgp", "quote");
    static final List<String> HISTORICAL = List.of("geo:L", "geo:C", "geo:S", "geo:R", "speaker");
    private static final List<String> TEXT_FIELDS = List.of("title", "name", "summary", "html", "full_html", "content_html",
            "further_html", "description", "description_short", "description_long", "info", "citation", "tags", "scripture_quote");
    private static final Map<String, String> PLACES = Map.of("L", "location", "C", "city", "S", "site", "R", "room");

    private final JsonArray volumes;
    private final JsonArray versions;
    private final Map<String, List<JsonObject>> verses = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> books = new LinkedHashMap<>();
    private final Map<Integer, Integer> bookVolume = new LinkedHashMap<>();
    /** key book*1000+chapter -> {start, count}, laid out from the first version's verses. */
    private final Map<Integer, int[]> chapters = new TreeMap<>();
    final List<JsonObject> notes = new ArrayList<>();
    private final JsonObject snippets;
    private final JsonArray news;
    final JsonObject home;

    Content() {
        JsonObject v = StubServer.load("volumes.json").getAsJsonObject();
        volumes = v.getAsJsonArray("volumes");
        versions = v.getAsJsonArray("versions");
        for (JsonElement vol : volumes) for (JsonElement b : vol.getAsJsonObject().getAsJsonArray("books")) {
            books.put(b.getAsJsonObject().get("id").getAsInt(), b.getAsJsonObject());
            bookVolume.put(b.getAsJsonObject().get("id").getAsInt(), vol.getAsJsonObject().get("id").getAsInt());
        }
        StubServer.load("verses.json").getAsJsonObject().entrySet().forEach(e -> {
            List<JsonObject> rows = new ArrayList<>();
            e.getValue().getAsJsonArray().forEach(r -> rows.add(r.getAsJsonObject()));
            rows.sort(Comparator.comparingInt(r -> r.get("v").getAsInt()));
            verses.put(e.getKey(), rows);
        });
        for (JsonObject row : verses.get(versionId(versions.get(0)))) {
            int[] ch = chapters.computeIfAbsent(key(row), k -> new int[]{row.get("v").getAsInt(), 0});
            ch[0] = Math.min(ch[0], row.get("v").getAsInt());
            ch[1]++;
        }
        StubServer.load("notes.json").getAsJsonArray().forEach(n -> notes.add(n.getAsJsonObject()));
        snippets = StubServer.load("snippets.json").getAsJsonObject();
        news = StubServer.load("news.json").getAsJsonArray();
        home = StubServer.load("home.json").getAsJsonObject();
    }

    // ---- scripture structure

    JsonArray volumes(String lang) {
        JsonArray out = new JsonArray();
        for (JsonElement e : volumes) {
            JsonObject vol = loc(e, lang).getAsJsonObject(), o = new JsonObject();
            o.add("id", vol.get("id"));
            o.add("lds_org", vol.get("lds_org"));
            o.add("title", vol.get("title"));
            out.add(o);
        }
        return out;
    }

    Reply volume(int id, String lang) {
        JsonObject vol = volumeById(id);
        if (vol == null) return Reply.error(404, "Unknown volume");
        JsonArray outBooks = new JsonArray();
        for (JsonElement e : loc(vol, lang).getAsJsonObject().getAsJsonArray("books")) {
            JsonObject b = e.getAsJsonObject(), o = new JsonObject();
            int bookId = b.get("id").getAsInt();
            o.addProperty("id", bookId);
            o.add("lds_org", b.get("lds_org"));
            o.add("type", b.has("type") ? b.get("type") : null);
            o.add("title", b.get("title"));
            JsonArray chs = new JsonArray();
            int start = Integer.MAX_VALUE;
            for (JsonElement c : b.getAsJsonArray("chapters")) {
                int number = c.getAsJsonObject().get("number").getAsInt();
                int[] ch = chapters.getOrDefault(bookId * 1000 + number, new int[]{0, 0});
                if (ch[1] > 0) start = Math.min(start, ch[0]);
                JsonObject co = new JsonObject();
                co.addProperty("number", number);
                co.addProperty("num_verses", ch[1]);
                co.addProperty("ds", str(c.getAsJsonObject(), "ds"));
                chs.add(co);
            }
            o.addProperty("start_verse_id", start == Integer.MAX_VALUE ? 0 : start);
            o.add("chapters", chs);
            outBooks.add(o);
        }
        JsonObject out = new JsonObject();
        out.add("books", outBooks);
        out.add("versions", versionsOf(id));
        return Reply.ok(out);
    }

    /** The versions that hold verses of this volume's books. */
    private JsonArray versionsOf(int volumeId) {
        JsonArray out = new JsonArray();
        for (JsonElement v : versions)
            if (verses.getOrDefault(versionId(v), List.of()).stream().anyMatch(r -> volumeOf(r) == volumeId)) out.add(v.deepCopy());
        return out;
    }

    Reply verses(int volumeId, String versionId) {
        if (volumeById(volumeId) == null) return Reply.error(404, "Unknown volume");
        JsonArray rows = new JsonArray();
        for (JsonObject r : verses.getOrDefault(versionId, List.of())) {
            if (volumeOf(r) != volumeId) continue;
            JsonObject o = new JsonObject();
            o.add("v", r.get("v"));
            o.add("n", r.get("n"));
            o.addProperty("f", r.has("f") ? r.get("f").getAsString() : "p");
            o.add("t", r.get("t"));
            o.add("w", r.has("w") ? r.get("w").deepCopy() : new JsonObject());
            o.add("h", r.has("h") ? r.get("h").deepCopy() : new JsonObject());
            rows.add(o);
        }
        if (rows.isEmpty()) return Reply.error(404, "Unknown version for this volume");
        JsonObject out = new JsonObject();
        out.add("verses", rows);
        return Reply.ok(out);
    }

    JsonArray builds() {
        JsonArray out = new JsonArray();
        for (JsonElement vol : volumes) {
            int id = vol.getAsJsonObject().get("id").getAsInt();
            for (JsonElement v : versionsOf(id)) {
                JsonObject o = new JsonObject();
                o.addProperty("volume_id", id);
                o.addProperty("version_id", versionId(v));
                o.add("build", v.getAsJsonObject().get("build"));
                out.add(o);
            }
        }
        return out;
    }

    // ---- study notes

    Reply chapterNotes(String q, String lang) {
        String[] parts = q.split(":");
        int book, chapter;
        try {
            book = Integer.parseInt(parts[0].trim());
            chapter = Integer.parseInt(parts[1].trim());
        } catch (RuntimeException e) {
            throw new BadRequest("q must be <subBookId>:<chapterNumber>");
        }
        int[] ch = chapters.get(book * 1000 + chapter);
        if (ch == null) return Reply.error(404, "Unknown chapter");
        JsonObject o = new JsonObject();
        for (Kind k : KINDS) if (k.compactKey() != null) o.add(k.compactKey(), new JsonArray());
        for (JsonObject n : notes) {
            Kind k = kindOf(n);
            if (k.compactKey() != null && overlaps(n, ch[0], ch[0] + ch[1] - 1))
                o.getAsJsonArray(k.compactKey()).add(compact(n, lang));
        }
        JsonArray out = new JsonArray();
        out.add(o);
        return Reply.ok(out);
    }

    Reply verseNotes(int verseId, String lang) {
        if (verseRow(verseId) == null) return Reply.error(404, "Unknown verse");
        JsonObject o = new JsonObject();
        for (Kind k : KINDS) if (k.fullKey() != null) o.add(k.fullKey(), new JsonArray());
        for (JsonObject n : notes) {
            Kind k = kindOf(n);
            if (k.fullKey() != null && overlaps(n, verseId, verseId)) o.getAsJsonArray(k.fullKey()).add(full(n, lang));
        }
        return Reply.ok(o);
    }

    static Kind kindOf(JsonObject note) {
        String name = str(note, "kind");
        if (name.equals("geo")) name = "geo:" + str(note, "structure").split(",")[0].trim().toUpperCase(Locale.ROOT);
        for (Kind k : KINDS) if (k.name().equals(name)) return k;
        throw new IllegalStateException("unknown note kind " + name);
    }

    private static boolean overlaps(JsonObject note, int first, int last) {
        if (!note.has("vs")) return false;
        for (JsonElement e : note.getAsJsonArray("vs")) {
            int v = e.getAsJsonObject().get("v").getAsInt(), c = e.getAsJsonObject().get("c").getAsInt();
            if (c > 0 && v <= last && v + c - 1 >= first) return true;
        }
        return false;
    }

    /** The short-key form of a note, as books/contents lists it. */
    JsonObject compact(JsonObject note, String lang) {
        JsonObject n = loc(note, lang).getAsJsonObject(), o = new JsonObject();
        for (String spec : kindOf(note).compact().split(",")) {
            String[] kv = spec.split("=");
            String field = kv.length > 1 ? kv[1] : kv[0];
            if (field.equals("@file")) o.addProperty(kv[0], str(n, "id") + "." + str(n, "ext"));
            else if (field.equals("@place")) o.addProperty(kv[0], placeName(n));
            else if (n.has(field) && !n.get(field).isJsonNull()) o.add(kv[0], n.get(field));
        }
        o.add("vs", note.get("vs").deepCopy());
        return o;
    }

    /** The full record of a note, with its first verse range and reference filled in. */
    JsonObject full(JsonObject note, String lang) {
        JsonObject n = loc(note, lang).getAsJsonObject();
        n.remove("kind");
        JsonElement vs = n.remove("vs");
        if (vs != null && vs.getAsJsonArray().size() > 0) {
            JsonObject first = vs.getAsJsonArray().get(0).getAsJsonObject();
            int v = first.get("v").getAsInt(), c = first.get("c").getAsInt();
            n.addProperty("verse_id", v);
            n.addProperty("verse_count", c);
            String ref = reference(v, c, lang);
            if (!n.has("reference")) n.addProperty("reference", ref);
            if (!n.has("scripture_reference")) n.addProperty("scripture_reference", ref);
        }
        return n;
    }

    static String placeName(JsonObject n) {
        String key = PLACES.get(str(n, "structure").split(",")[0].trim().toUpperCase(Locale.ROOT));
        return key != null && n.has(key) ? str(n.getAsJsonObject(key), "name") : "";
    }

    /** Title of a localized note: its title, name, or place name. */
    static String titleOf(JsonObject n) {
        if (!str(n, "title").isEmpty()) return str(n, "title");
        if (!str(n, "name").isEmpty()) return str(n, "name");
        return placeName(n);
    }

    JsonObject note(String kind, String field, int value) {
        for (JsonObject n : notes) if (kindOf(n).name().equals(kind) && n.has(field) && n.get(field).getAsInt() == value) return n;
        return null;
    }

    /** "Gamma 1:2-3" for verses v .. v+count-1. */
    String reference(int v, int count, String lang) {
        JsonObject row = verseRow(v);
        if (row == null) return "";
        int n = row.get("n").getAsInt();
        return chapterName(row.get("b").getAsInt(), row.get("c").getAsInt(), lang) + ":" + n + (count > 1 ? "-" + (n + count - 1) : "");
    }

    String chapterName(int book, int chapter, String lang) {
        return str(loc(books.get(book), lang).getAsJsonObject(), "title") + " " + chapter;
    }

    /** A plan reference entry {r, ro, cs} for "Gamma 1:1-3" (or "gamma 1:1,3"), verses in the locale's version. */
    JsonObject referenceEntry(String rf, String lang) {
        JsonObject o = new JsonObject();
        o.addProperty("r", rf);
        o.addProperty("ro", rf);
        JsonArray cs = new JsonArray();
        o.add("cs", cs);
        int colon = rf.lastIndexOf(':'), space = rf.lastIndexOf(' ', colon);
        if (colon < 0 || space < 0) return o;
        String name = rf.substring(0, space).trim();
        int chapter;
        try {
            chapter = Integer.parseInt(rf.substring(space + 1, colon).trim());
        } catch (NumberFormatException e) {
            return o;
        }
        Integer book = bookByName(name);
        if (book == null) return o;
        o.addProperty("ro", str(books.get(book), "lds_org") + " " + chapter + ":" + rf.substring(colon + 1).trim());
        List<Integer> numbers = new ArrayList<>();
        for (String part : rf.substring(colon + 1).split(",")) {
            String[] ab = part.trim().split("-");
            try {
                int a = Integer.parseInt(ab[0].trim()), b = ab.length > 1 ? Integer.parseInt(ab[1].trim()) : a;
                for (int i = a; i <= b; i++) numbers.add(i);
            } catch (NumberFormatException ignored) {
            }
        }
        for (JsonObject r : verses.get(versionFor(lang)))
            if (r.get("b").getAsInt() == book && r.get("c").getAsInt() == chapter && numbers.contains(r.get("n").getAsInt())) {
                JsonObject c = new JsonObject();
                c.add("n", r.get("n"));
                c.add("t", r.get("t"));
                c.add("h", r.has("h") ? r.get("h").deepCopy() : new JsonObject());
                c.add("w", r.has("w") ? r.get("w").deepCopy() : new JsonObject());
                cs.add(c);
            }
        return o;
    }

    /** A sub-book named by its title in any locale or by its lds_org. */
    private Integer bookByName(String name) {
        for (Map.Entry<Integer, JsonObject> e : books.entrySet())
            for (String lang : List.of("en", "es")) {
                JsonObject b = loc(e.getValue(), lang).getAsJsonObject();
                if (str(b, "title").equalsIgnoreCase(name) || str(b, "lds_org").equalsIgnoreCase(name)) return e.getKey();
            }
        return null;
    }

    // ---- suggestions

    JsonArray searchChapters(String lang) {
        JsonArray out = new JsonArray();
        for (Map.Entry<Integer, int[]> e : chapters.entrySet()) {
            int book = e.getKey() / 1000, chapter = e.getKey() % 1000;
            JsonObject o = new JsonObject();
            o.addProperty("id", book * 100 + chapter);
            o.addProperty("volume_id", bookVolume.get(book));
            o.addProperty("book_id", book);
            o.addProperty("chapter_number", chapter);
            o.addProperty("start_verse_id", e.getValue()[0]);
            o.addProperty("num_verses", e.getValue()[1]);
            o.addProperty("chapter_name", chapterName(book, chapter, lang));
            out.add(o);
        }
        return out;
    }

    /** Word and word-pair counts over the verses of the locale's versions, most frequent first. */
    JsonArray ngrams(String lang) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JsonElement v : versions) {
            if (!str(v.getAsJsonObject(), "lang").equals(lang)) continue;
            for (JsonObject r : verses.getOrDefault(versionId(v), List.of())) {
                String[] words = clean(str(r, "t")).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
                String prev = null;
                for (String w : words) {
                    if (w.isEmpty()) continue;
                    counts.merge(w, 1, Integer::sum);
                    if (prev != null) counts.merge(prev + " " + w, 1, Integer::sum);
                    prev = w;
                }
            }
        }
        JsonArray out = new JsonArray();
        counts.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
                .forEach(e -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("t", e.getKey());
                    o.addProperty("q", e.getValue());
                    out.add(o);
                });
        return out;
    }

    // ---- search

    /** Verses of one version whose clean text holds q; with perChapter, one hit per chapter. */
    JsonObject searchVerses(String version, String q, String lang, int from, int size, boolean perChapter) {
        List<JsonObject> hits = new ArrayList<>();
        Map<Integer, JsonObject> byChapter = new LinkedHashMap<>();
        String vlang = "";
        for (JsonElement v : versions) if (versionId(v).equals(version)) vlang = str(v.getAsJsonObject(), "lang");
        for (JsonObject r : q.isBlank() ? List.<JsonObject>of() : verses.getOrDefault(version, List.of())) {
            String text = clean(str(r, "t"));
            int count = occurrences(text, q);
            if (count == 0) continue;
            int book = r.get("b").getAsInt(), chapter = r.get("c").getAsInt();
            JsonObject prior = byChapter.get(book * 1000 + chapter);
            if (perChapter && prior != null) {
                prior.addProperty("total_occurences", prior.get("total_occurences").getAsInt() + count);
                continue;
            }
            int[] ch = chapters.get(book * 1000 + chapter);
            JsonObject o = new JsonObject();
            o.add("verse_id", r.get("v"));
            o.addProperty("volume_id", bookVolume.get(book));
            o.addProperty("book_id", book);
            o.addProperty("chapter_number", chapter);
            o.addProperty("chapter_name", chapterName(book, chapter, lang));
            o.add("num_verse", r.get("n"));
            o.addProperty("start_verse_id", ch[0]);
            o.addProperty("num_verses", ch[1]);
            o.addProperty("version_id", version);
            o.addProperty("lang", vlang);
            o.addProperty("text", text);
            o.addProperty("fixed_text", text);
            o.addProperty("total_occurences", count);
            hits.add(o);
            byChapter.put(book * 1000 + chapter, o);
        }
        return page(hits, from, size);
    }

    /** Notes of the given kinds whose text holds q, as typed hits with their full record. */
    JsonObject searchNotes(List<String> kinds, String q, String lang, int from, int size) {
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject note : q.isBlank() ? List.<JsonObject>of() : notes) {
            Kind k = kindOf(note);
            if (!kinds.contains(k.name())) continue;
            JsonObject data = full(note, lang);
            if (k.name().equals("video") && str(data, "youtube_url").isEmpty()) continue;
            JsonObject hit = textHit(texts(data), q);
            if (hit == null) continue;
            JsonArray type = new JsonArray();
            type.add(k.searchType());
            hit.add("type", type);
            hit.add("data", data);
            hits.add(hit);
        }
        return page(hits, from, size);
    }

    /** {text: snippet around the first match, total_occurences} over some texts, or null without a match. */
    static JsonObject textHit(List<String> texts, String q) {
        int total = 0;
        String snippet = null;
        for (String t : texts) {
            int c = occurrences(t, q);
            total += c;
            if (c > 0 && snippet == null) {
                int at = t.toLowerCase(Locale.ROOT).indexOf(q.toLowerCase(Locale.ROOT));
                int from = at <= 60 ? 0 : t.indexOf(' ', at - 60) + 1;
                snippet = t.substring(from, Math.min(t.length(), at + q.length() + 60)).trim();
            }
        }
        if (total == 0) return null;
        JsonObject o = new JsonObject();
        o.addProperty("text", snippet);
        o.addProperty("total_occurences", total);
        return o;
    }

    private static List<String> texts(JsonObject o) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (e.getValue().isJsonObject()) out.addAll(texts(e.getValue().getAsJsonObject()));
            else if (TEXT_FIELDS.contains(e.getKey()) && e.getValue().isJsonPrimitive()) out.add(clean(e.getValue().getAsString()));
        }
        return out;
    }

    static JsonObject page(List<JsonObject> hits, int from, int size) {
        JsonObject o = new JsonObject();
        o.addProperty("total", hits.size());
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(hits.size(), from + size); i++) page.add(hits.get(i));
        o.add("hits", page);
        return o;
    }

    static int occurrences(String text, String q) {
        if (q.isBlank()) return 0;
        String t = text.toLowerCase(Locale.ROOT), s = q.toLowerCase(Locale.ROOT).trim();
        int count = 0;
        for (int at = t.indexOf(s); at >= 0; at = t.indexOf(s, at + s.length())) count++;
        return count;
    }

    // ---- news, snippets, home parts

    JsonObject news(String lang) {
        JsonObject o = new JsonObject();
        o.add("wizzard", loc(news, lang));
        return o;
    }

    Reply snippet(String code, String lang) {
        if (!snippets.has(code)) return Reply.error(404, "Unknown snippet");
        JsonObject s = loc(snippets.get(code), lang).getAsJsonObject(), o = new JsonObject();
        o.addProperty("c", code);
        o.add("ti", s.get("ti"));
        o.add("d", s.get("d"));
        return Reply.ok(o);
    }

    /** Study of the day: the chapter the rotation names for that day of the year, in the locale. */
    JsonObject studyOfDay(int dayOfYear, String lang) {
        JsonArray rotation = home.getAsJsonArray("study_of_day");
        String[] bc = rotation.get(dayOfYear % rotation.size()).getAsString().split(":");
        int book = Integer.parseInt(bc[0]), chapter = Integer.parseInt(bc[1]);
        JsonObject o = new JsonObject(), vs = new JsonObject();
        String ds = "";
        for (JsonElement c : loc(books.get(book), lang).getAsJsonObject().getAsJsonArray("chapters"))
            if (c.getAsJsonObject().get("number").getAsInt() == chapter) ds = str(c.getAsJsonObject(), "ds");
        o.addProperty("sb", ds);
        JsonArray list = new JsonArray();
        for (JsonObject r : verses.get(versionFor(lang)))
            if (r.get("b").getAsInt() == book && r.get("c").getAsInt() == chapter) {
                JsonObject v = new JsonObject();
                v.add("n", r.get("n"));
                v.add("t", r.get("t"));
                list.add(v);
            }
        vs.add("verses", list);
        o.addProperty("ref", chapterName(book, chapter, lang) + ":1-" + list.size());
        o.add("vs", vs);
        return o;
    }

    JsonArray homeVideos(String lang) {
        JsonObject shelf = new JsonObject();
        shelf.addProperty("name", str(loc(home, lang).getAsJsonObject(), "videos_name"));
        JsonArray items = new JsonArray();
        for (JsonObject n : notes) if (kindOf(n).name().equals("video")) items.add(compact(n, lang));
        shelf.add("items", items);
        JsonArray out = new JsonArray();
        out.add(shelf);
        return out;
    }

    JsonArray homeArticles(String lang) {
        JsonArray out = new JsonArray();
        for (JsonObject note : notes) {
            if (!kindOf(note).name().equals("knowhy")) continue;
            JsonObject n = loc(note, lang).getAsJsonObject(), o = new JsonObject();
            o.addProperty("tp", "scripture_knowhys");
            o.add("ti", n.get("title"));
            o.add("id", n.get("id"));
            o.add("n", n.get("number"));
            o.addProperty("cr", str(n, "created"));
            o.add("th", n.get("img_original"));
            out.add(o);
        }
        return out;
    }

    // ---- helpers

    /** The version read in a locale: the first BMC* version of that language, or the first version. */
    String versionFor(String lang) {
        for (JsonElement v : versions)
            if (str(v.getAsJsonObject(), "lang").equals(lang) && versionId(v).startsWith("BMC")) return versionId(v);
        return versionId(versions.get(0));
    }

    private JsonObject verseRow(int id) {
        for (JsonObject r : verses.get(versionId(versions.get(0)))) if (r.get("v").getAsInt() == id) return r;
        return null;
    }

    private JsonObject volumeById(int id) {
        for (JsonElement v : volumes) if (v.getAsJsonObject().get("id").getAsInt() == id) return v.getAsJsonObject();
        return null;
    }

    private int volumeOf(JsonObject verseRow) {
        return bookVolume.getOrDefault(verseRow.get("b").getAsInt(), -1);
    }

    private static int key(JsonObject row) {
        return row.get("b").getAsInt() * 1000 + row.get("c").getAsInt();
    }

    private static String versionId(JsonElement v) {
        return v.getAsJsonObject().get("title_short").getAsString();
    }

    /** A copy with every "i18n" block applied for lang (and removed). */
    static JsonElement loc(JsonElement e, String lang) {
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            e.getAsJsonArray().forEach(x -> a.add(loc(x, lang)));
            return a;
        }
        if (!e.isJsonObject()) return e.deepCopy();
        JsonObject in = e.getAsJsonObject(), out = new JsonObject();
        in.entrySet().forEach(x -> {
            if (!x.getKey().equals("i18n")) out.add(x.getKey(), loc(x.getValue(), lang));
        });
        JsonObject tr = in.has("i18n") ? in.getAsJsonObject("i18n").getAsJsonObject(lang) : null;
        if (tr != null) tr.entrySet().forEach(x -> out.add(x.getKey(), loc(x.getValue(), lang)));
        return out;
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** Text without HTML tags and paragraph markers. */
    static String clean(String s) {
        return s.replaceAll("<[^>]*>", " ").replaceAll("[§¶▼►〔〕]", " ").replaceAll("\\s+", " ").trim();
    }
}
