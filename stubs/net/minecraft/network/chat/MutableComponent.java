// Stand-in for Minecraft's MutableComponent: contents (literal text or key + args), appended siblings and formatting.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private final List<ChatFormatting> formats = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args == null ? new Object[0] : args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) { return append(Component.literal(text)); }

    public MutableComponent withStyle(ChatFormatting... formatting) {
        formats.addAll(List.of(formatting));
        return this;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(key == null ? text : resolve());
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    /** As the game does: only %s, %n$s and %% are understood; any other pattern or a missing arg prints the template. */
    private String resolve() {
        // The template is looked up and parsed again on every call, and a missing key gives no
        // fallback text. The game caches the parsed parts per language and supports a fallback
        // string.
        String template = Language.getInstance().getOrDefault(key);
        StringBuilder out = new StringBuilder();
        Matcher m = FORMAT.matcher(template);
        int next = 0, pos = 0;
        try {
            while (m.find(pos)) {
                String between = template.substring(pos, m.start());
                if (between.indexOf('%') >= 0) return template;
                out.append(between);
                String conv = m.group(2), whole = m.group();
                if ("%".equals(conv) && "%%".equals(whole)) out.append('%');
                else if ("s".equals(conv)) {
                    int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                    if (i < 0 || i >= args.length) return template;
                    Object a = args[i];
                    out.append(a instanceof Component c ? c.getString() : String.valueOf(a));
                } else return template;
                pos = m.end();
            }
        } catch (NumberFormatException e) {
            return template;
        }
        String rest = template.substring(pos);
        if (rest.indexOf('%') >= 0) return template;
        return out.append(rest).toString();
    }

    @Override
    public String toString() { return getString(); }
}
