/*
 * Parses command-line arguments against a registry of known flags, each expecting a fixed count of
 * following arguments. The constructor registers the default flags, then parse walks the array
 * once, storing each recognised flag with the arguments it consumes and keeping every other token,
 * in order, as a positional argument. Flags added through addFlag only affect later parse calls,
 * so the array-taking constructor recognises just the defaults. The named getters test whether a
 * flag was parsed.
 */
package uk.ac.pelmemex.cs.javatester;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Config {

  private static final String RUN_HIDDEN = "--runHidden";
  private static final String RUN_ALL = "--runAll";
  private static final String HTML = "--html";
  private static final String HELP = "--help";
  private static final String TEST = "--test";
  
  public static class FlagMetadata {
    private String flag;
    private String usage;
    private int numArgs;
    
    public FlagMetadata(String flag, String usage, int numArgs) {
      this.flag = flag;
      this.usage = usage;
      this.numArgs = numArgs;
    }
    
    public String getFlag() { return flag; }
    public String getUsage() { return usage; }
    public int getNumArgs() { return numArgs; }
  }
  
  public static class ParsedFlag {
    private String flag;
    private List<String> arguments;
    
    public ParsedFlag(String flag, List<String> arguments) {
      this.flag = flag;
      this.arguments = arguments;
    }
    
    public String getFlag() { return flag; }
    public List<String> getArguments() { return arguments; }
  }
  
  private Map<String, FlagMetadata> allFlags = new HashMap<>();
  private Map<String, ParsedFlag> parsedFlags = new HashMap<>();
  private List<String> positionalArgs = new ArrayList<>();

  public Config() {
    // Add a list of default flags.
    addFlag(new FlagMetadata(HELP, "Print usage information.", 0));
    addFlag(new FlagMetadata(HTML, "Print output in HTML.", 0));
    addFlag(new FlagMetadata(RUN_ALL, "Don't stop for failing tests.", 0));
    addFlag(new FlagMetadata(RUN_HIDDEN, "Run hidden tests (not available to students!)", 0));
    addFlag(new FlagMetadata(TEST, "Use --test <prefix> to run all tests that match prefix. E.g. --test testQ1 will run all tests beginning with testQ1", 1));
  }

  public Config(String[] args) throws IllegalArgumentException {
    this();
    parse(args);
  }

  public void parse(String[] args) throws IllegalArgumentException {
    for (int i = 0; i < args.length; i++) {
      String arg = args[i];
      // Only an exact, whole-token match counts as a flag; anything else, including an unknown
      // flag, falls through to the positional list.
      FlagMetadata meta = allFlags.get(arg);
      if (meta != null) {
        int numArgs = meta.getNumArgs();
        // A flag's arguments must all fit in the array: for args ["--test"], i is 0 and numArgs is
        // 1, so 1 >= 1 throws, while zero-argument flags always pass.
        if (i + numArgs >= args.length) {
          throw new IllegalArgumentException("Flag " + arg + " requires " + numArgs + " arguments.");
        }
        // For ["--test", "testQ1"] at i = 0 this copies indexes 1 up to 2, giving ["testQ1"].
        List<String> arguments = Arrays.asList(Arrays.copyOfRange(args, i + 1, i + numArgs + 1));
        // A flag given twice keeps only its last occurrence and arguments.
        parsedFlags.put(arg, new ParsedFlag(arg, arguments));
        // The flag's arguments are taken, so they are not also kept as positional arguments.
        i += numArgs;
      } else {
        positionalArgs.add(arg);
      }
    }
  }

  public boolean hasFlag(String flag) {
    return parsedFlags.containsKey(flag);
  }

  public ParsedFlag getParsedFlag(String flag) {
    return parsedFlags.get(flag);
  }

  public int numPositionalArgs() {
    return positionalArgs.size();
  }

  public String getPositionalArg(int i) {
    return positionalArgs.get(i);
  }

  // Named access to common flags:

  public boolean getRunAllTests() {
    return hasFlag(RUN_ALL);
  }
  
  public boolean getRunHiddenTests() {
    return hasFlag(RUN_HIDDEN);
  }
  
  public boolean getHTML() {
    return hasFlag(HTML);
  }
  
  public boolean getHelp() {
    return hasFlag(HELP);
  }
  
  public String getTestPrefix() {
    if (hasFlag(TEST)) {
      // The arguments list holds exactly one entry here, because --test is registered with one
      // argument and parse rejects it without one.
      return getParsedFlag(TEST).getArguments().get(0);
    } else {
      return "";
    }
  }
  
  // Misc:
  
  public void printUsage() {
    System.out.println("Command line flags:");
    System.out.println("");
    // HashMap iteration order is unspecified, so flags may be listed in any order.
    for (FlagMetadata meta: allFlags.values()) {
      System.out.println("  " + meta.getFlag() + ": " + meta.getUsage());
    }
  }
  
  public void addFlag(FlagMetadata flag) {
    // Adding a flag with an existing name replaces its metadata.
    allFlags.put(flag.getFlag(), flag);
  }
}
