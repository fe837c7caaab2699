/*
 * Stand-in for the text printer of the protobuf-nano runtime that Play services measurement bundles
 * (protobuf-javanano's MessageNanoPrinter only prints the library's MessageNano). Written from
 * ProtoMessage.toString: one "name: value" line per set public field, repeated fields once per element,
 * nested messages between "<" and ">".
 */
package proto;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

final class MessageFormatter {
    private MessageFormatter() {
    }

    static String format(ProtoMessage message) {
        StringBuilder out = new StringBuilder();
        try {
            appendFields(out, "", message);
        } catch (IllegalAccessException e) {
            return "Error printing proto: " + e.getMessage();
        }
        return out.toString();
    }

    private static void appendFields(StringBuilder out, String indent, ProtoMessage message)
            throws IllegalAccessException {
        for (Field field : message.getClass().getFields()) {
            Object value = Modifier.isStatic(field.getModifiers()) ? null : field.get(message);
            // A byte[] prints one byte per line here, while MessageNanoPrinter prints it as one
            // quoted string.
            if (value != null && value.getClass().isArray()) {
                for (int i = 0; i < Array.getLength(value); i++) {
                    appendValue(out, indent, field.getName(), Array.get(value, i));
                }
            } else if (value != null) {
                appendValue(out, indent, field.getName(), value);
            }
        }
    }

    private static void appendValue(StringBuilder out, String indent, String name, Object value)
            throws IllegalAccessException {
        // Names print as declared and strings print unescaped, unlike protobuf-javanano's
        // MessageNanoPrinter, which snake_cases names and escapes strings.
        out.append(indent).append(name);
        if (value instanceof ProtoMessage) {
            out.append(" <\n");
            appendFields(out, indent + "  ", (ProtoMessage) value);
            out.append(indent).append(">\n");
        } else if (value instanceof String) {
            out.append(": \"").append(value).append("\"\n");
        } else {
            out.append(": ").append(value).append('\n');
        }
    }
}
