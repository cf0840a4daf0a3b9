/*
 * Turns annotated command methods into Bukkit commands and runs them. Registration reads each
 * public @Command method and resolves a provider for every parameter by its exact type and
 * classifier annotation. It stores the result in a container keyed by lower-case name, and a
 * missing provider fails at that point, not when the command is typed. When a container is typed,
 * execute picks the sub-command and checks authorization. run then splits flags from positional
 * words, asks each provider for a value, passes it through the modifiers and invokes the method
 * reflectively. Providers and modifiers must be bound before the register call that reads methods
 * using them.
 */
package com.lormedex.drink;

import com.lormedex.drink.annotation.Classifier;
import com.lormedex.drink.annotation.Command;
import com.lormedex.drink.annotation.Flag;
import com.lormedex.drink.annotation.LastArg;
import com.lormedex.drink.annotation.Modifier;
import com.lormedex.drink.annotation.OptArg;
import com.lormedex.drink.annotation.Require;
import com.lormedex.drink.annotation.Sender;
import com.lormedex.drink.annotation.Text;
import com.lormedex.drink.argument.CommandArg;
import com.lormedex.drink.command.CommandExecution;
import com.lormedex.drink.command.DrinkAuthorizer;
import com.lormedex.drink.command.DrinkCommand;
import com.lormedex.drink.command.DrinkCommandContainer;
import com.lormedex.drink.command.DrinkHelpFormatter;
import com.lormedex.drink.command.HelpFormatter;
import com.lormedex.drink.exception.CommandExitMessage;
import com.lormedex.drink.modifier.DrinkModifier;
import com.lormedex.drink.parametric.CommandParameter;
import com.lormedex.drink.parametric.DrinkProvider;
import com.lormedex.drink.parametric.binder.DrinkBinder;
import com.lormedex.drink.parametric.provider.ParsedProvider;
import com.lormedex.drink.parametric.provider.SenderProvider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The {@link CommandService} of one plug-in: reads command methods, parses the words typed into
 * their parameters, and runs them.
 */
public class DrinkCommandService implements CommandService {

    /**
     * What a provider or a modifier is bound to: a type, with a classifier or modifier annotation
     * or null.
     */
    private record Binding(Class<?> type, @Nullable Class<? extends Annotation> annotation) {
    }

    /**
     * Owns the asynchronous tasks, and its name is the fallback prefix when containers join the
     * server's command map.
     */
    private final JavaPlugin plugin;
    /**
     * Registration order is kept, so get returns the first container whose name or alias matches.
     * The key is the lower-cased name, so registering the same name again replaces the earlier
     * container.
     */
    private final Map<String, DrinkCommandContainer> containers = new LinkedHashMap<>();
    /**
     * Looked up by the Binding record's equality, so int.class and Integer.class are separate
     * keys. A parameter finds a provider only for its exact declared type and classifier, never
     * for a supertype.
     */
    private final Map<Binding, DrinkProvider<?>> providers = new ConcurrentHashMap<>();
    /**
     * Keyed by the declared parameter type and the modifier annotation, so a modifier for String
     * does not apply to a parameter declared as Object.
     */
    private final Map<Binding, DrinkModifier<?>> modifiers = new ConcurrentHashMap<>();
    private final HelpFormatter helpFormatter = new DrinkHelpFormatter();
    /**
     * Not final: setAuthorizer swaps it, and the next execute call uses the new one.
     */
    private DrinkAuthorizer authorizer = new DrinkAuthorizer();

    public DrinkCommandService(@Nonnull JavaPlugin plugin) {
        this.plugin = plugin;
        // One instance serves both String bindings; taking all remaining words depends on the
        // parameter's LastArg marking, not on this provider.
        ParsedProvider<String> string = new ParsedProvider<>("text", word -> word);
        ParsedProvider<Integer> integer = new ParsedProvider<>("integer", Integer::parseInt);
        ParsedProvider<Double> decimal = new ParsedProvider<>("number", Double::parseDouble);
        ParsedProvider<Boolean> bool = new ParsedProvider<>("true/false", ParsedProvider::parseBoolean);
        bindProvider(String.class, null, string);
        bindProvider(String.class, Text.class, string);
        // Primitive and boxed types are bound separately because lookup uses the declared class,
        // which is int.class for an int parameter.
        bindProvider(int.class, null, integer);
        bindProvider(Integer.class, null, integer);
        bindProvider(double.class, null, decimal);
        bindProvider(Double.class, null, decimal);
        bindProvider(boolean.class, null, bool);
        bindProvider(Boolean.class, null, bool);
        // Sender types are bound only with the Sender classifier, so a CommandSender or Player
        // parameter without it finds no provider and registration throws.
        bindProvider(CommandSender.class, Sender.class, new SenderProvider<>(CommandSender.class));
        bindProvider(Player.class, Sender.class, new SenderProvider<>(Player.class));
    }

    public void bindProvider(@Nonnull Class<?> type, @Nullable Class<? extends Annotation> classifier, @Nonnull DrinkProvider<?> provider) {
        // A later binding for the same type and classifier replaces the earlier one. It affects
        // only commands read afterwards, since parameters keep the provider they resolved.
        providers.put(new Binding(type, classifier), provider);
    }

    @Override
    public DrinkCommandContainer register(@Nonnull Object instance, @Nonnull String name, @Nullable String... aliases) {
        // A null varargs array counts as no aliases. If read throws for an unbound parameter,
        // nothing is stored.
        DrinkCommandContainer container = read(instance, name, aliases == null ? List.of() : Arrays.asList(aliases));
        // Stored but not yet on the server; registerCommands must run after the register calls.
        containers.put(name.toLowerCase(), container);
        return container;
    }

    @Override
    public DrinkCommandContainer registerSub(@Nonnull DrinkCommandContainer parent, @Nonnull Object subcommandInstance) {
        // The sub-instance's methods are read under the parent's name, then copied into the
        // parent's map, so they run and show in help as the parent's children. A name already in
        // the parent is replaced. The returned container is never added to the service's
        // containers, nor to the server.
        DrinkCommandContainer container = read(subcommandInstance, parent.getName(), List.of());
        parent.getCommands().putAll(container.getCommands());
        return container;
    }

    private DrinkCommandContainer read(Object instance, String name, List<String> aliases) {
        DrinkCommandContainer container = new DrinkCommandContainer(this, name, aliases);
        // getMethods lists only public methods, including inherited ones, so a non-public @Command
        // method is skipped.
        for (Method method : instance.getClass().getMethods()) {
            Command command = method.getAnnotation(Command.class);
            if (command == null) {
                continue;
            }
            List<CommandParameter> parameters = new ArrayList<>();
            // Declaration order is kept; it is the order of the values array handed to invoke
            // later.
            for (Parameter parameter : method.getParameters()) {
                parameters.add(parameter(method, parameter));
            }
            Require require = method.getAnnotation(Require.class);
            // The key is lower-cased while DrinkCommand keeps the name as written. A second method
            // with the same lower-case name replaces the first.
            container.getCommands().put(command.name().toLowerCase(), new DrinkCommand(command.name(), command.desc(),
                    command.usage(), require == null ? "" : require.value(), instance, method, parameters));
        }
        return container;
    }

    private CommandParameter parameter(Method method, Parameter parameter) {
        List<Annotation> annotations = List.of(parameter.getAnnotations());
        // Only the first annotation whose type is marked Classifier counts. With none, the key
        // holds null and matches the plain binding.
        Class<? extends Annotation> classifier = annotations.stream().map(Annotation::annotationType)
                .filter(type -> type.isAnnotationPresent(Classifier.class)).findFirst().orElse(null);
        DrinkProvider<?> provider = providers.get(new Binding(parameter.getType(), classifier));
        if (provider == null) {
            // Example: an @Unbound String parameter gives "No provider bound for java.lang.String
            // @Unbound in" followed by the method.
            throw new IllegalArgumentException("No provider bound for " + parameter.getType().getName()
                    + (classifier == null ? "" : " @" + classifier.getSimpleName()) + " in " + method);
        }
        // The provider is resolved even for a @Flag parameter, so a flag's boolean type needs a
        // binding although its value never comes from that provider.
        return new CommandParameter(parameter.getType(), annotations, provider, parameter.getAnnotation(OptArg.class),
                parameter.getAnnotation(Flag.class),
                annotations.stream().anyMatch(a -> a.annotationType().isAnnotationPresent(LastArg.class)));
    }

    @Override
    public void registerCommands() {
        // Each container goes into the server's command map with the plug-in's name as fallback
        // prefix. Containers registered with the service later need another call.
        containers.values().forEach(container -> plugin.getServer().getCommandMap().register(plugin.getName(), container));
    }

    @Override
    public <T> DrinkBinder<T> bind(@Nonnull Class<T> clazz) {
        return new DrinkBinder<>(this, clazz);
    }

    @Override
    public <T> void registerModifier(@Nonnull Class<? extends Annotation> annotation, @Nonnull Class<T> clazz, @Nonnull DrinkModifier<T> modifier) {
        modifiers.put(new Binding(clazz, annotation), modifier);
    }

    @Override
    public @Nullable DrinkCommandContainer get(@Nonnull String name) {
        // Case-insensitive linear search over names and aliases in registration order; returns
        // null when nothing matches, as for "nothing".
        return containers.values().stream()
                .filter(c -> c.getName().equalsIgnoreCase(name) || c.getAliases().stream().anyMatch(name::equalsIgnoreCase))
                .findFirst().orElse(null);
    }

    @Override
    public void setAuthorizer(@Nonnull DrinkAuthorizer authorizer) {
        this.authorizer = authorizer;
    }

    /**
     * The first word picks the command of that name; when none has it, the command named "" gets
     * all the words.
     */
    public void execute(@Nonnull DrinkCommandContainer container, @Nonnull CommandSender sender, @Nonnull String[] args) {
        // Sub-command names are matched lower-cased, so typing GIVE reaches give.
        DrinkCommand named = args.length == 0 ? null : container.getCommands().get(args[0].toLowerCase());
        DrinkCommand command = named == null ? container.getCommands().get("") : named;
        // Example: args [give, x, 1] picks give with words [x, 1]. Args [x] with no command named
        // x hand [x] to the "" command, if there is one.
        List<String> words = Arrays.asList(args).subList(named == null ? 0 : 1, args.length);
        // With no words and no "" command, or with an unknown first word and no "" command, the
        // sender gets the container's help.
        if (command == null) {
            helpFormatter.sendHelpFor(sender, container);
        } else if (authorizer.isAuthorized(sender, command)) {
            // One asynchronous provider moves the whole run off the main thread through the Bukkit
            // scheduler: parsing, modifiers and the method call.
            if (command.parameters().stream().anyMatch(p -> p.provider().isAsync())) {
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> run(container, command, sender, words));
            } else {
                run(container, command, sender, words);
            }
        }
    }

    private void run(DrinkCommandContainer container, DrinkCommand command, CommandSender sender, List<String> words) {
        Set<Character> flags = new HashSet<>();
        List<String> positional = new ArrayList<>();
        for (String word : words) {
            // A word is a flag only when it is exactly '-' plus a character that some parameter
            // declares with @Flag. '-x' with no such flag, or '-ss', stays positional. Flags are
            // taken out wherever they appear, so "hi -s" and "-s hi" give the same result.
            if (word.length() == 2 && word.charAt(0) == '-'
                    && command.parameters().stream().anyMatch(p -> p.flag() != null && p.flag().value() == word.charAt(1))) {
                flags.add(word.charAt(1));
            } else {
                positional.add(word);
            }
        }
        // One context is shared by every modifier call in this run.
        CommandExecution execution = new CommandExecution(sender);
        Object[] values = new Object[command.parameters().size()];
        int next = 0;
        try {
            for (int i = 0; i < values.length; i++) {
                CommandParameter parameter = command.parameters().get(i);
                Object value;
                if (parameter.flag() != null) {
                    // True when the flag's character was typed, false otherwise; a flag never
                    // consumes a positional word.
                    value = flags.contains(parameter.flag().value());
                } else if (!parameter.isPositional()) {
                    // A provider that takes no word, such as the sender one, gets a null word.
                    // Only positional parameters turn a null result into help.
                    value = parameter.provider().provide(new CommandArg(sender, null), parameter.annotations());
                } else {
                    String word = null;
                    // A required last argument with no word left is empty, never null.
                    if (next < positional.size() || parameter.lastArg() && parameter.optional() == null) {
                        // A last argument joins every remaining word with single spaces and moves
                        // next to the end; otherwise one word is taken. Example: [hello, world]
                        // gives "hello world".
                        word = parameter.lastArg() ? String.join(" ", positional.subList(next, positional.size())) : positional.get(next);
                        next = parameter.lastArg() ? positional.size() : next + 1;
                    } else if (parameter.optional() != null && !parameter.optional().value().isEmpty()) {
                        word = parameter.optional().value();
                    }
                    value = word == null ? null : parameter.provider().provide(new CommandArg(sender, word), parameter.annotations());
                    // A required positional parameter with no word, or whose provider returned
                    // null, stops the run with help and the method is not invoked.
                    if (value == null && parameter.optional() == null) {
                        helpFormatter.sendHelpFor(sender, container);
                        return;
                    }
                }
                value = modify(execution, parameter, value);
                // Method.invoke cannot pass null to a primitive parameter, so a null there is
                // replaced by the type's zero value, read from a fresh one-element array: false
                // for boolean, 0 for int. This is how an @OptArg boolean with no word becomes
                // false.
                values[i] = value == null && parameter.type().isPrimitive() ? Array.get(Array.newInstance(parameter.type(), 1), 0) : value;
            }
        } catch (CommandExitMessage e) {
            // A provider or modifier stopped the command: its message is the only reply.
            sender.sendMessage(e.getMessage());
            return;
        }
        // Words left after every parameter took its share mean too many were typed. Example: reset
        // expects one word, so two words leave next at 1 against a size of 2, and the sender gets
        // help.
        if (next < positional.size()) {
            helpFormatter.sendHelpFor(sender, container);
            return;
        }
        try {
            command.method().invoke(command.instance(), values);
        } catch (InvocationTargetException e) {
            // The command's own exception is unwrapped from InvocationTargetException and kept as
            // the cause; the message names the container and the command.
            throw new IllegalStateException("Command " + container.getName() + " " + command.name() + " failed", e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Passes the value through the modifiers registered for the parameter's type and its
     * annotations that are marked {@link Modifier}; an empty result leaves the value as it was.
     */
    @SuppressWarnings("unchecked")
    private Object modify(CommandExecution execution, CommandParameter parameter, Object value) throws CommandExitMessage {
        // Modifiers run in the order of the parameter's annotations, each seeing the previous
        // result. The value may be null for an optional parameter without a default.
        for (Annotation annotation : parameter.annotations()) {
            if (!annotation.annotationType().isAnnotationPresent(Modifier.class)) {
                continue;
            }
            // Lookup uses the declared type, so a modifier registered for String skips a parameter
            // of any other type that carries the same annotation.
            DrinkModifier<Object> modifier = (DrinkModifier<Object>) modifiers.get(new Binding(parameter.type(), annotation.annotationType()));
            if (modifier != null) {
                Optional<Object> modified = modifier.modify(execution, parameter, value);
                // A CommandExitMessage thrown by the modifier propagates to run and stops the
                // command.
                value = modified.orElse(value);
            }
        }
        return value;
    }

    /**
     * The first word completes to the command names; a later word to the suggestions of the
     * provider of the positional parameter it fills.
     */
    public List<String> tabComplete(@Nonnull DrinkCommandContainer container, @Nonnull CommandSender sender, @Nonnull String[] args) {
        String last = args.length == 0 ? "" : args[args.length - 1];
        if (args.length <= 1) {
            // For zero or one word, offers the sub-command names that start with it, in the
            // TreeMap's sorted order, leaving out the "" command. Example: "r" gives randomgive,
            // reload, reset.
            return container.getCommands().keySet().stream().filter(name -> !name.isEmpty() && name.startsWith(last.toLowerCase())).toList();
        }
        // Unlike execute, an unknown first word does not fall back to the "" command, so it gets
        // no suggestions.
        DrinkCommand command = container.getCommands().get(args[0].toLowerCase());
        if (command == null) {
            return List.of();
        }
        List<CommandParameter> positional = command.parameters().stream().filter(CommandParameter::isPositional).toList();
        // The word being typed sits at index args.length - 2 among the positional parameters,
        // counting words after the sub-command: for [give, St] it is index 0, the first positional
        // parameter. Typed flags count as words here, and words past the last positional parameter
        // get no suggestions.
        return args.length - 2 < positional.size() ? positional.get(args.length - 2).provider().getSuggestions(sender, last) : List.of();
    }
}
