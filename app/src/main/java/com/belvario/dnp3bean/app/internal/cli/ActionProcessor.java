package com.belvario.dnp3bean.app.internal.cli;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jline.reader.EndOfFileException;
import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.reader.UserInterruptException;

import picocli.CommandLine;

/**
 * Parses input from STDIN and allows execution of actions according to them.
 *
 * <p>This class uses picocli to process user input and print help according to annotations in the
 * action argument classes.
 */
public class ActionProcessor {

  private static final String SEPARATOR_LINE =
      "------------------------------------------------------";

  private final Map<String, Action> actionMap;
  private final ActionExceptionHandler actionExceptionHandler;
  private final Map<Class<?>, CommandLine.ITypeConverter<?>> convertersByClass;

  private ActionProcessor(Builder builder) {
    // Copied so later builder changes do not affect this processor; insertion order keeps help
    // output in registration order.
    this.actionMap = new LinkedHashMap<>(builder.actionMap);
    this.actionExceptionHandler = new ActionExceptionHandler(builder.verboseOutput);
    this.convertersByClass = new HashMap<>(builder.convertersByClass);
  }

  /**
   * Creates a new builder for action processors.
   *
   * <p>For each action, {@link Builder#action(Action)} must be called to register it, and a
   * converter for each custom argument type must be registered using {@link
   * Builder#registerConverter(Class, CommandLine.ITypeConverter)}.
   */
  public static Builder newBuilder() {
    return new Builder();
  }

  private static void printHelp(Map<String, Action> actionMap) {
    StringBuilder sb = new StringBuilder();
    sb.append(SEPARATOR_LINE).append("\n");
    for (Action action : actionMap.values()) {
      sb.append(" ").append(action.getName()).append(" - ").append(action.getDescription())
          .append("\n");
    }
    sb.append(SEPARATOR_LINE);
    System.out.println(sb);
  }

  private void init() {
    // Registered after user actions, so "h" and "q" replace any user action with the same name and
    // are listed last.
    Action helpAction = new HelpAction(actionMap);
    Action quitAction = new QuitAction();
    actionMap.put(helpAction.getName(), helpAction);
    actionMap.put(quitAction.getName(), quitAction);
  }

  private int executeSubAndThenParentCommands(CommandLine.ParseResult parseResult) {
    // Actions with subcommands must be given one; a bare parent command is rejected as invalid
    // input.
    if (parseResult.subcommand() == null) {
      throw new CommandLine.ParameterException(
          parseResult.commandSpec().commandLine(), "Missing required subcommand");
    }

    // Runs the subcommand first, then the parent, so the parent sees state the subcommand set.
    new CommandLine.RunLast().execute(parseResult);

    // Parent command
    return new CommandLine.RunFirst().execute(parseResult);
  }

  /**
   * Parses input from STDIN and executes the appropriate actions.
   *
   * @throws IOException if reading input from STDIN fails
   */
  public void run() throws IOException {
    ExecutorService executor = Executors.newCachedThreadPool();
    LineReader reader = LineReaderBuilder.builder().build();
    try {
      printHelp(actionMap);
      while (true) {
        String actionString;
        try {
          actionString = reader.readLine("> ");
        } catch (UserInterruptException | EndOfFileException e) {
          // Ctrl-C and end of input both end the loop by escaping as IOException, never as a quiet
          // return.
          throw new IOException("Error reading input line: " + e.getMessage() + ".", e);
        }

        // Only an exactly empty line is skipped; a line of spaces still reaches the lookup and is
        // reported as an illegal command.
        if (actionString.length() == 0) {
          continue;
        }

        // Trimmed first so leading whitespace does not give an empty first token; for example "r
        // 1 2" yields ["r", "1", "2"].
        String[] actionStrings = actionString.trim().split("\\s+", -1);

        Action action = actionMap.get(actionStrings[0]);

        if (action == null) {
          System.out.println("Illegal command key: " + actionStrings[0] + "\n");
          printHelp(actionMap);
          continue;
        }

        // Quit is handled here and never executed, which is why its factory is null.
        if (action.getName().equals("q")) {
          return;
        }

        // Drops the action name; for example ["r", "1", "2"] gives ["1", "2"].
        String[] actionArgs = Arrays.copyOfRange(actionStrings, 1, actionStrings.length);
        CommandLine commandLine =
            new CommandLine(action.newInstance())
                .setExecutionExceptionHandler(actionExceptionHandler)
                .setCaseInsensitiveEnumValuesAllowed(true);

        // Converters are registered on every new CommandLine because each action instance gets its
        // own parser.
        for (Map.Entry<Class<?>, CommandLine.ITypeConverter<?>> classAndConverter :
            convertersByClass.entrySet()) {
          // this is unchecked but necessary as the for-each loop loses the type information in this
          // case. we have to use the Class object associated with the converter to verify its type.
          @SuppressWarnings("unchecked")
          Class<Object> typeToken = (Class<Object>) classAndConverter.getKey();
          @SuppressWarnings("unchecked")
          CommandLine.ITypeConverter<Object> converter =
              (CommandLine.ITypeConverter<Object>) classAndConverter.getValue();
          commandLine.registerConverter(typeToken, converter);
        }
        if (action.hasSubcommands()) {
          commandLine.setExecutionStrategy(this::executeSubAndThenParentCommands);
        }
        if (action.startAsync()) {
          // Async actions return to the prompt at once; their output may interleave with later
          // input.
          executor.execute(() -> commandLine.execute(actionArgs));
        } else {
          commandLine.execute(actionArgs);
        }
      }
    } finally {
      // shutdown lets running async actions finish and does not wait for them.
      executor.shutdown();
    }
  }

  /**
   * Builder of {@link ActionProcessor} instances.
   *
   * <p>Use {@link #newBuilder()} to create a builder.
   */
  public static class Builder {
    private final Map<String, Action> actionMap;
    private final Map<Class<?>, CommandLine.ITypeConverter<?>> convertersByClass;
    private boolean verboseOutput;

    private Builder() {
      actionMap = new LinkedHashMap<>();
      convertersByClass = new HashMap<>();
    }

    /** Registers the given action. */
    public Builder action(Action action) {
      // A later action with the same name replaces the earlier one.
      actionMap.put(action.getName(), action);
      return this;
    }

    /**
     * Register a converter for a custom type.
     *
     * <p>If the same class has been registered previously, the previous converter will be replaced
     * by the new one given.
     */
    public <T> Builder registerConverter(Class<T> cls, CommandLine.ITypeConverter<T> converter) {
      convertersByClass.put(cls,converter);
      return this;
    }

    /** Indicate whether verbose output is desired. */
    public Builder verbose(boolean verbose) {
      this.verboseOutput = verbose;
      return this;
    }

    /** Returns a new {@link ActionProcessor} with this builder. */
    public ActionProcessor build() {
      ActionProcessor actionProcessor = new ActionProcessor(this);
      actionProcessor.init();
      return actionProcessor;
    }
  }

  private static class QuitAction extends Action {

    QuitAction() {
      super("q", "quit the application", null, false, false);
    }

    @Override
    public void run() {
      // this should never be executed, but it is required to make this class concrete from the
      // abstract parent.
    }
  }

  @CommandLine.Command(name = HelpAction.NAME, description = HelpAction.DESCRIPTION)
  private static class HelpAction extends Action {

    static final String NAME = "h";
    static final String DESCRIPTION = "print help message";
    private final Map<String, Action> actionMap;

    HelpAction(Map<String, Action> actionMap) {
      // The factory reuses the same shared map, so help shows every action registered at init
      // time.
      super(NAME, DESCRIPTION, () -> new HelpAction(actionMap), false, false);
      this.actionMap = actionMap;
    }

    @Override
    public void run() {
      ActionProcessor.printHelp(actionMap);
    }
  }
}
