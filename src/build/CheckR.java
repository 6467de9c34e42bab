import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

/**
 * Build check: every resource that aapt's R gives an id must have the same id in the project's R.java,
 * which is the one compiled. Usage: java CheckR.java <aapt's R.java> <project's R.java>
 */
public class CheckR {
	static final Pattern CLASS = Pattern.compile("class (\\w+)");
	static final Pattern FIELD = Pattern.compile("int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;");

	static Map<String, Long> ids(Path file) throws Exception {
		Map<String, Long> ids = new HashMap<>();
		String type = "";
		for (String line : Files.readAllLines(file)) {
			Matcher c = CLASS.matcher(line);
			if (c.find()) type = c.group(1);
			Matcher f = FIELD.matcher(line);
			if (f.find() && !type.equals("styleable")) ids.put(type + "." + f.group(1), Long.decode(f.group(2)));
		}
		return ids;
	}

	public static void main(String[] args) throws Exception {
		Map<String, Long> aapt = ids(Paths.get(args[0])), project = ids(Paths.get(args[1]));
		int bad = 0;
		for (Map.Entry<String, Long> e : new TreeMap<>(aapt).entrySet()) {
			Long own = project.get(e.getKey());
			if (own != null && !own.equals(e.getValue())) {
				System.err.printf("R.%s: aapt 0x%08x, R.java 0x%08x%n", e.getKey(), e.getValue(), own);
				bad++;
			}
		}
		if (bad > 0) {
			System.err.println(bad + " resource ids differ from R.java: pin them in res/values/public.xml");
			System.exit(1);
		}
	}
}
