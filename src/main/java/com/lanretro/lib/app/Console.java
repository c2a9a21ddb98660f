/*
 * Runs an interactive command loop: each line read is split at its first space into a command and
 * an optional argument, then dispatched. The current module name and the last message persist
 * across iterations, so "use" or "send" without an argument prompts with the previous value
 * pre-filled. A message is parsed as JSON and put on the sink the supervisor returns for the
 * current module. The loop ends on quit, a null line, end of input or an I/O error, while an
 * InterruptedException from a put propagates to the caller.
 */
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.parser.JsonParser;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.util.Pair;
import com.lanretro.lib.util.Strings;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;

import org.jline.reader.EndOfFileException;
import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.reader.UserInterruptException;

final class Console
{
    private final static String Help = "use      <module>  use module" +
            "\ns[end]   <message> send a message" +
            "\nls                 list loaded modules" +
            "\nq[uit]             quit the console\n";

    private Console(){
    }

    static void loop(Supervisor supervisor) throws InterruptedException {
        PrintStream out = System.out;
        out.println();
        out.print(Help);

        try {
            LineReader reader = LineReaderBuilder.builder().build();
            // The prompt is the module name followed by "> ", so it shows just "> " until use sets
            // a module.
            String module = "";
            // Each send replaces this, so the next send without an argument pre-fills the last
            // message typed.
            String message = "{}";


            while(true){
                try {
                    String line = readLine(reader, module + "> ");

                    if (line == null)
                        break;

                    // The isEmpty test comes first, so charAt(0) is never reached on an empty
                    // line.
                    if (line.isEmpty() || line.charAt(0) == '?'){
                        out.print(Help);
                        continue;
                    }

                    Pair<String, String> cmd = parse(line);

                    switch(cmd.name) {
                        case "use":
                            // Without an argument the user is prompted, with the current module as
                            // the editable starting text.
                            if (cmd.hasValue())
                                module = cmd.value;
                            else
                                module = readLine(reader, "Enter a module name: ", module);

                            continue;

                        case "s":
                        case "send":
                            message = cmd.hasValue() ?
                                    cmd.value : readLine(reader, "Enter a message: ", message);

                            // A null sink means no module is registered under that name, and the
                            // message is then not parsed at all.
                            Sink<Message> queue = supervisor.getModuleSink(module);
                            if (queue != null) {
                                try {
                                    // A parse error or a failed put is reported, and the console
                                    // keeps running; an interrupt ends it.
                                    queue.put(new SimpleMessage(JsonParser.parse(message)));
                                }
                                catch(InterruptedException e){
                                    throw e;
                                }
                                catch(Exception e){
                                    out.println("Invalid message: " + message);
                                    out.println("Error: " + e.toString());
                                }
                            }
                            else {
                                out.println(module + " does not exists");
                            }

                            continue;

                        case "ls":
                            supervisor.getModules().forEach(out::println);
                            out.println();
                            continue;

                        // Clears the current module; this command is not shown in the help text.
                        case "print":
                            module = "";
                            continue;

                        case "q":
                        case "quit":
                            out.println("Goodbye cruel world");
                            return;

                        default:
                            out.println("Invalid command: " + cmd.name);
                    }
                }
                catch (UserInterruptException e){
                    // interrupted input is ignored, keep reading
                }
            }
        }
        catch (EndOfFileException e){
            // end of input closes the console
        }
        catch (IOException e){
            // An I/O failure from the reader is printed, and the method then returns normally.
            e.printStackTrace();
        }
    }

    /**
     * Splits at the first space and trims the remainder, for example "s {"a":1}" gives name "s"
     * and value {"a":1}; a line with no space, or one whose first character is a space, becomes a
     * name-only pair.
     */
    private static Pair<String,String> parse(String line){
        int pos = line.indexOf(' ');
        return pos > 0 ? new Pair<>(line.substring(0, pos), line.substring(pos+1).trim()) : new Pair<>(line);
    }

    private static String readLine(LineReader reader, String prompt) throws IOException {
        return Strings.trim(reader.readLine(prompt));
    }

    /**
     * The third argument of LineReader.readLine is the text placed in the edit buffer, so the
     * previous value can be accepted with Enter.
     */
    private static String readLine(LineReader reader, String prompt, String value) throws IOException {
        return Strings.ensure(reader.readLine(prompt, null, value), value);
    }
}
