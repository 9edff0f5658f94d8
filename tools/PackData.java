/*
 * Turns each text source under the input tree into a packed file under the output tree: main picks
 * the target name, pack encodes the lines, and sources with the same target append to one shared
 * buffer. Sources are sorted first, so parts land in path order. Files are written only after
 * every source is packed.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;

/**
 * Build step: packs the readable data sources in src/main/data into the files the game reads.
 * Each source line is one string of GameUtils.readString (a length, then UTF-8 bytes). Lines
 * starting with '#' and blank lines are skipped, a line that is only "-" is an empty string, and
 * a line ending in '\' goes on with the next. "x.bin.1-part.txt" and "x.bin.2-part.txt" are
 * packed, in name order, into "x.bin"; the same holds for ".sce" and ".map".
 * Usage: java tools/PackData.java src/main/data target/classes
 */
public class PackData {
	public static void main(String[] args) throws IOException {
		Path from = Paths.get(args[0]), to = Paths.get(args[1]);
		Map<Path, ByteArrayOutputStream> outputs = new TreeMap<>();
		List<Path> sources;
		try (Stream<Path> walk = Files.walk(from)) {
			sources = walk.filter(p -> p.toString().endsWith(".txt")).sorted().collect(Collectors.toList());
		}
		for (Path source : sources) {
			String name = source.getFileName().toString();
			// By default ".txt" is dropped. A found extension instead cuts just after itself, so
			// "x.bin.1-part.txt" gives "x.bin".
			int end = name.length() - 4;
			for (String ext : new String[] { ".bin", ".sce", ".map" }) {
				int i = name.indexOf(ext);
				if (i >= 0) end = i + 4;
			}
			Path target = to.resolve(from.relativize(source)).resolveSibling(name.substring(0, end));
			pack(Files.readAllLines(source, StandardCharsets.UTF_8),
					outputs.computeIfAbsent(target, k -> new ByteArrayOutputStream()));
		}
		for (Map.Entry<Path, ByteArrayOutputStream> e : outputs.entrySet()) {
			Files.createDirectories(e.getKey().getParent());
			Files.write(e.getKey(), e.getValue().toByteArray());
		}
	}

	private static void pack(List<String> lines, ByteArrayOutputStream out) {
		StringBuilder text = new StringBuilder();
		for (String line : lines) {
			// Blank and '#' lines are skipped only between strings. Inside a continuation, a '#'
			// line is text and a blank line ends the string.
			if (text.length() == 0 && (line.trim().isEmpty() || line.startsWith("#"))) continue;
			// Continued lines are trimmed, so their indentation is not part of the string.
			line = text.length() > 0 ? line.trim() : line;
			if (line.endsWith("\\")) {
				text.append(line, 0, line.length() - 1);
				continue;
			}
			text.append(line);
			byte[] b = text.toString().equals("-") ? new byte[0] : text.toString().getBytes(StandardCharsets.UTF_8);
			// Lengths of 255 and up take a 0xff marker and then two little-endian bytes, so 300
			// becomes ff 2c 01.
			if (b.length < 255) {
				out.write(b.length);
			} else {
				out.write(0xff);
				out.write(b.length & 0xff);
				out.write(b.length >> 8);
			}
			out.write(b, 0, b.length);
			text.setLength(0);
		}
	}
}
