package com.belvario.dnp3bean.app.internal.cli;

import java.util.function.Supplier;

/** An action that can be executed by an {@link ActionProcessor}. */
public abstract class Action implements Runnable {
  private final String name;
  private final String description;
  /**
   * Called once per execution so picocli can bind arguments to a fresh object; may be null for
   * actions that are never executed, such as quit.
   */
  private final Supplier<Action> factory;
  private final boolean startAsync;
  private final boolean hasSubcommands;

  /**
   * Constructs an action. The {@code factory} argument is a function that produces new instances of
   * this action. As an action's run method can have arguments that are parsed by picocli, the same
   * action must be instantiated anew when it is executed. The other arguments specify how an action
   * should be processed by an {@link ActionProcessor}.
   */
  public Action(
      String name,
      String description,
      Supplier<Action> factory,
      boolean startAsync,
      boolean hasSubcommands) {
    this.name = name;
    this.description = description;
    this.factory = factory;
    this.startAsync = startAsync;
    this.hasSubcommands = hasSubcommands;
  }

  /** Gets the name used to invoke this action within an action processor. */
  public String getName() {
    return name;
  }

  /** Gets the description displayed by the help action. */
  public String getDescription() {
    return description;
  }

  /** Creates and returns a new instance of this action. */
  public Action newInstance() {
    // Throws NullPointerException when the action was built with a null factory.
    return factory.get();
  }

  /** Indicates whether execution of this action should be done asynchronously by a thread pool. */
  public boolean startAsync() {
    return startAsync;
  }

  /** Indicates whether this action has subcommands. */
  public boolean hasSubcommands() {
    return hasSubcommands;
  }

  @Override
  public abstract void run();
}
