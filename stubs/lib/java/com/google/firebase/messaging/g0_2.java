// Stand-in for firebase-messaging's ProtoEncoderDoNotUse (obfuscated as g0_2; not served by Maven Central):
// encodes the getters tagged with @FieldTag as protobuf fields.
package com.google.firebase.messaging;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import encoding.FieldTag;

public final class g0_2
{
	/** ProtoEncoderDoNotUse.encode(Object). */
	public static byte[] a(Object message)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			for (Method m : message.getClass().getMethods())
			{
				FieldTag tag = m.getAnnotation(FieldTag.class);
				Object value = tag == null ? null : m.invoke(message);
				if (value != null)
				{
					writeField(out, tag.tag(), value);
				}
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	private static void writeField(ByteArrayOutputStream out, int tag, Object value)
	{
		if (value instanceof Number || value instanceof Boolean || value instanceof Enum)
		{
			// A Float or Double is truncated by longValue and written as a varint. Protobuf
			// instead encodes float and double fields as fixed 32- or 64-bit values.
			long v = value instanceof Boolean ? ((Boolean)value ? 1 : 0)
					: value instanceof Enum ? ((Enum<?>)value).ordinal() : ((Number)value).longValue();
			writeVarint(out, (long)tag << 3);
			writeVarint(out, v);
			return;
		}
		byte[] bytes = value instanceof byte[] ? (byte[])value
				: value instanceof String ? ((String)value).getBytes(StandardCharsets.UTF_8) : a(value);
		writeVarint(out, ((long)tag << 3) | 2);
		writeVarint(out, bytes.length);
		out.write(bytes, 0, bytes.length);
	}

	private static void writeVarint(ByteArrayOutputStream out, long v)
	{
		while ((v & ~0x7FL) != 0)
		{
			out.write((int)(v & 0x7F) | 0x80);
			v >>>= 7;
		}
		out.write((int)v);
	}
}
