/*
 * Stand-in for the wit.ai message endpoint the assistant asks (Communicator.askWit, read through
 * models/wit). Plain parsing of the words it is given, in the reply shape those models read:
 * {"msg_id", "_text", "entities": {"intent": [...], "datetime": [...], "contact": [...]}}; a list
 * is left out when nothing of its kind is in the text.
 *   intent   "add_patient" (add/new/create/register ... patient), "appointment" (book, appointment,
 *            schedule, reserve), else none;
 *   datetime today / tomorrow / a weekday / yyyy-MM-dd / d/M[/yyyy], and "at 10", "10:30", "3pm";
 *            ISO value with offset, grain "day", "hour" or "minute";
 *   contact  the words after "with", "for", "patient", "named" or "called", up to a date/time word.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fixed keyword and regular-expression rules turn one message into the wit.ai reply shape: parse
 * always sets msg_id and _text and adds an intent, datetime or contact list, each holding one
 * entry, only when a rule matches; any "now" passed in anchors relative days.
 */
final class WitParser {

    private static final Set<String> TRIGGERS = Set.of("with", "for", "patient", "named", "called");
    private static final Set<String> STOPS = Set.of("at", "on", "in", "today", "tomorrow", "tonight", "next", "this",
            "and", "to", "from", "by", "the", "a", "an", "am", "pm", "appointment", "book", "please", "o'clock",
            "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday");
    private static final Pattern TIME = Pattern.compile("\\b(?:at\\s+(\\d{1,2})(?::(\\d{2}))?\\s*(am|pm)?|(\\d{1,2}):(\\d{2})\\s*(am|pm)?|(\\d{1,2})\\s*(am|pm))\\b");
    private static final Pattern ISO_DAY = Pattern.compile("\\b(\\d{4})-(\\d{1,2})-(\\d{1,2})\\b");
    private static final Pattern DM_DAY = Pattern.compile("\\b(\\d{1,2})[/.](\\d{1,2})(?:[/.](\\d{2,4}))?\\b");

    private WitParser() {
    }

    static JsonObject parse(String text, LocalDateTime now) {
        String lower = text.toLowerCase(Locale.ROOT);
        JsonObject entities = new JsonObject();

        String intent = null;
        // Intents come from fixed word patterns checked in order, so a text naming both "new
        // patient" and "book" gives add_patient; wit.ai instead infers intents with the model
        // trained for its app.
        if (lower.matches(".*\\b(add|new|create|register)\\b.*\\bpatients?\\b.*")) intent = "add_patient";
        else if (lower.matches(".*\\b(book|booking|appointments?|schedule|reserve)\\b.*")) intent = "appointment";
        if (intent != null) {
            JsonObject i = new JsonObject();
            // Every entity here gets a fixed confidence of 0.9, whereas wit.ai reports a
            // confidence computed by its model for each entity.
            i.addProperty("confidence", 0.9);
            i.addProperty("value", intent);
            i.addProperty("type", "value");
            entities.add("intent", one(i));
        }

        JsonObject when = dateTime(lower, now);
        if (when != null) entities.add("datetime", one(when));

        String name = contact(text);
        if (name != null) {
            JsonObject c = new JsonObject();
            c.addProperty("suggested", true);
            c.addProperty("confidence", 0.9);
            c.addProperty("value", name);
            c.addProperty("type", "value");
            entities.add("contact", one(c));
        }

        JsonObject o = new JsonObject();
        o.addProperty("msg_id", UUID.randomUUID().toString());
        o.addProperty("_text", text);
        o.add("entities", entities);
        return o;
    }

    private static JsonObject dateTime(String lower, LocalDateTime now) {
        LocalDate day = null;
        Matcher m;
        if ((m = ISO_DAY.matcher(lower)).find())
            day = safeDate(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        if (day == null && (m = DM_DAY.matcher(lower)).find()) {
            int year = m.group(3) == null ? now.getYear() : Integer.parseInt(m.group(3));
            day = safeDate(year < 100 ? year + 2000 : year, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1)));
        }
        if (day == null && lower.matches(".*\\btomorrow\\b.*")) {
            day = now.toLocalDate().plusDays(1);
        } else if (day == null && lower.matches(".*\\b(today|tonight)\\b.*")) {
            day = now.toLocalDate();
        } else if (day == null) {
            for (DayOfWeek d : DayOfWeek.values())
                if (lower.matches(".*\\b" + d.name().toLowerCase(Locale.ROOT) + "\\b.*"))
                    day = now.toLocalDate().plusDays((d.getValue() - now.getDayOfWeek().getValue() + 7) % 7);
        }

        LocalTime time = null;
        String grain = "day";
        Matcher t = TIME.matcher(lower.replaceAll("\\b\\d{4}-\\d{1,2}-\\d{1,2}\\b", " "));
        if (t.find()) {
            String h = first(t.group(1), t.group(4), t.group(7));
            String min = first(t.group(2), t.group(5));
            String half = first(t.group(3), t.group(6), t.group(8));
            int hour = Integer.parseInt(h);
            if ("pm".equals(half) && hour < 12) hour += 12;
            if ("am".equals(half) && hour == 12) hour = 0;
            int minute = min == null ? 0 : Integer.parseInt(min);
            if (hour < 24 && minute < 60) {
                time = LocalTime.of(hour, minute);
                grain = minute == 0 ? "hour" : "minute";
            }
        }
        if (day == null && time == null) return null;
        if (day == null) day = time.isAfter(now.toLocalTime()) ? now.toLocalDate() : now.toLocalDate().plusDays(1);
        LocalDateTime at = day.atTime(time == null ? LocalTime.MIDNIGHT : time);
        JsonObject o = new JsonObject();
        o.addProperty("confidence", 0.9);
        o.addProperty("value", at.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx")));
        o.addProperty("grain", grain);
        o.addProperty("type", "value");
        return o;
    }

    private static String contact(String text) {
        String[] words = text.trim().split("\\s+");
        for (int i = 0; i < words.length; i++) {
            if (!TRIGGERS.contains(clean(words[i]))) continue;
            List<String> name = new ArrayList<>();
            for (int j = i + 1; j < words.length && name.size() < 3; j++) {
                String w = clean(words[j]);
                if (name.isEmpty() && TRIGGERS.contains(w)) continue;
                if (w.isEmpty() || STOPS.contains(w) || !w.matches("[\\p{L}'-]+")) break;
                name.add(words[j].replaceAll("[^\\p{L}'-]", ""));
            }
            if (!name.isEmpty()) return String.join(" ", name);
        }
        return null;
    }

    private static String clean(String w) {
        return w.toLowerCase(Locale.ROOT).replaceAll("[,.;:!?]+$", "");
    }

    private static LocalDate safeDate(int y, int m, int d) {
        try {
            return LocalDate.of(y, m, d);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String first(String... values) {
        for (String v : values) if (v != null) return v;
        return null;
    }

    private static JsonArray one(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }
}
