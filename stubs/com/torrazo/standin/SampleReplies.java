/*
 * Part of the stand-in for the application server (see StandInServer): picks the sample's reply
 * files for a request, as the plain table in the sample's "rules" file says. No server logic.
 */
package com.torrazo.standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The rules file has one rule a line ('#' starts a comment):
 * <pre>
 * initial [prgname=NAME]       main.xml
 * &lt;command type&gt; [name=value ...]  reply.xml
 * </pre>
 * "initial" names the reply to the first request of a context; with prgname=NAME, the one for
 * the program of that name that the client's handshake asks for. Each other rule answers a
 * {@code <command type="..." .../>} of the request's DATA that has that type and every
 * attribute value the rule lists; the first rule that fits a command is used. The replies of
 * all the commands that a rule fits go back in one MGDATA element; a request that no rule fits
 * gets the empty reply.
 */
class SampleReplies {

	private static final String OPEN = "<xml id=\"MGDATA\">";
	private static final String CLOSE = "</xml>";
	private static final Pattern COMMAND = Pattern.compile("<command\\s([^>]*?)/?>");
	private static final Pattern ATTRIBUTE = Pattern.compile("([A-Za-z_][\\w.]*)\\s*=\\s*\"([^\"]*)\"");

	private static class Rule {
		String type;
		final Map<String, String> attributes = new LinkedHashMap<String, String>();
		String file;
	}

	private final File dir;
	private final List<Rule> rules = new ArrayList<Rule>();
	private String initialFile;
	// the initial replies of the programs named in the rules
	private final Map<String, String> initialFiles = new LinkedHashMap<String, String>();

	SampleReplies(File dir) {
		this.dir = dir;
	}

	File getDir() {
		return dir;
	}

	void load() throws IOException {
		rules.clear();
		initialFile = null;
		initialFiles.clear();
		for (String line : Files.readAllLines(new File(dir, "rules").toPath(), StandardCharsets.UTF_8)) {
			int hash = line.indexOf('#');
			if (hash >= 0)
				line = line.substring(0, hash);
			String[] words = line.trim().split("\\s+");
			if (words.length < 2)
				continue;
			Rule rule = new Rule();
			rule.type = words[0];
			rule.file = words[words.length - 1];
			for (int i = 1; i < words.length - 1; i++) {
				int eq = words[i].indexOf('=');
				if (eq <= 0)
					throw new IOException("rules: not name=value: " + words[i]);
				rule.attributes.put(words[i].substring(0, eq), words[i].substring(eq + 1));
			}
			if (!new File(dir, rule.file).isFile())
				throw new IOException("rules: no file " + rule.file + " in " + dir);
			if (rule.type.equals("initial") && rule.attributes.containsKey("prgname"))
				initialFiles.put(rule.attributes.get("prgname"), rule.file);
			else if (rule.type.equals("initial"))
				initialFile = rule.file;
			else
				rules.add(rule);
		}
		if (initialFile == null)
			throw new IOException("rules: no initial reply in " + dir);
	}

	/** The reply to the first request of a context whose handshake asked for that program. */
	String initialReply(String program) throws IOException {
		String file = initialFiles.getOrDefault(program, initialFile);
		StandInServer.log("initial request of " + program + ": " + file);
		return read(file);
	}

	/** The reply to a later request, from the commands in its DATA. */
	String replyFor(String data) throws IOException {
		StringBuilder body = new StringBuilder();
		Matcher command = COMMAND.matcher(data);
		while (command.find()) {
			Map<String, String> attributes = new LinkedHashMap<String, String>();
			Matcher attribute = ATTRIBUTE.matcher(command.group(1));
			while (attribute.find())
				attributes.put(attribute.group(1), attribute.group(2));
			Rule rule = find(attributes);
			StandInServer.log("command " + attributes + " -> " + (rule != null ? rule.file : "nothing"));
			if (rule != null)
				body.append(inner(read(rule.file)));
		}
		if (body.length() == 0)
			return StandInServer.EMPTY_REPLY;
		return OPEN + "\n" + body + CLOSE;
	}

	private Rule find(Map<String, String> attributes) {
		for (Rule rule : rules) {
			if (!rule.type.equals(attributes.get("type")))
				continue;
			boolean fits = true;
			for (Map.Entry<String, String> wanted : rule.attributes.entrySet()) {
				if (!wanted.getValue().equals(attributes.get(wanted.getKey())))
					fits = false;
			}
			if (fits)
				return rule;
		}
		return null;
	}

	/** The content of a reply file's MGDATA element. */
	private static String inner(String reply) {
		int start = reply.indexOf(OPEN);
		int end = reply.lastIndexOf(CLOSE);
		if (start < 0 || end < start)
			return reply;
		return reply.substring(start + OPEN.length(), end).replaceFirst("^\\n", "");
	}

	private String read(String file) throws IOException {
		return new String(Files.readAllBytes(new File(dir, file).toPath()), StandardCharsets.UTF_8).trim();
	}
}
