package org.daltalia.tools;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a build file as a user does: a new JVM running Ant's launcher on the tools' class path, with
 * -D properties, optional JVM options, environment and answers typed at the prompts.
 */
public class AntRunner
{
    private final File _buildFile;
    private final Map<String, String> _properties = new LinkedHashMap<>();
    private final List<String> _jvmOptions = new ArrayList<>();
    private final Map<String, String> _environment = new HashMap<>();
    private final List<String> _antOptions = new ArrayList<>();
    private String _input = "";
    private final List<String[]> _answers = new ArrayList<>();

    /**
     * Prepare a run
     * @param buildFile the build file
     */
    public AntRunner(File buildFile)
    {
        _buildFile = buildFile.getAbsoluteFile();
    }

    /**
     * Add a -D property
     * @param name the name
     * @param value the value
     * @return this
     */
    public AntRunner property(String name, Object value)
    {
        _properties.put(name, String.valueOf(value));
        return this;
    }

    /**
     * Add a JVM option
     * @param option the option
     * @return this
     */
    public AntRunner jvm(String option)
    {
        _jvmOptions.add(option);
        return this;
    }

    /**
     * Let the user act on the windows the build opens (see WindowUser)
     * @param actions the actions
     * @return this
     */
    public AntRunner windowUser(String actions)
    {
        _antOptions.add("-listener");
        _antOptions.add(WindowUser.class.getName());
        return jvm("-Dwindow.user=" + actions);
    }

    /**
     * Set an environment variable
     * @param name the name
     * @param value the value
     * @return this
     */
    public AntRunner env(String name, String value)
    {
        _environment.put(name, value);
        return this;
    }

    /**
     * Set what the user types
     * @param input the lines typed at the prompts
     * @return this
     */
    public AntRunner input(String input)
    {
        _input = input;
        return this;
    }

    /**
     * Answer a prompt when it shows, as a user typing at it
     * @param prompt a part of the prompt
     * @param line the answer
     * @return this
     */
    public AntRunner answer(String prompt, String line)
    {
        _answers.add(new String[] {prompt, line});
        return this;
    }

    /**
     * Run targets and expect success
     * @param targets the targets, or none for the default one
     * @return the output
     */
    public String run(String... targets)
    {
        Result result = exec(targets);
        if (result.exitCode != 0)
        {
            throw new AssertionError("Build failed:\n" + result.output);
        }
        return result.output;
    }

    /**
     * Run targets and expect a failure
     * @param targets the targets, or none for the default one
     * @return the output
     */
    public String fail(String... targets)
    {
        Result result = exec(targets);
        if (result.exitCode == 0)
        {
            throw new AssertionError("Build should have failed:\n" + result.output);
        }
        return result.output;
    }

    /**
     * Run targets
     * @param targets the targets, or none for the default one
     * @return the exit code and output
     */
    public Result exec(String... targets)
    {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.addAll(_jvmOptions);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("org.apache.tools.ant.Main");
        command.add("-f");
        command.add(_buildFile.getPath());
        command.addAll(_antOptions);
        _properties.forEach((name, value) -> command.add("-D" + name + "=" + value));
        command.addAll(List.of(targets));
        ProcessBuilder builder = new ProcessBuilder(command).directory(_buildFile.getParentFile()).redirectErrorStream(true);
        builder.environment().putAll(_environment);
        try
        {
            Process process = builder.start();
            process.getOutputStream().write(_input.getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder();
            int answered = 0;
            int from = 0;
            if (_answers.isEmpty())
            {
                process.getOutputStream().close();
            }
            java.io.Reader reader = new java.io.InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8);
            for (int c = reader.read(); c != -1; c = reader.read())
            {
                output.append((char) c);
                int at = answered < _answers.size() ? output.indexOf(_answers.get(answered)[0], from) : -1;
                if (at >= 0)
                {
                    from = at + 1;
                    process.getOutputStream().write((_answers.get(answered++)[1] + "\n").getBytes(StandardCharsets.UTF_8));
                    process.getOutputStream().flush();
                }
            }
            return new Result(process.waitFor(), output.toString());
        }
        catch (IOException | InterruptedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Run a program's main as a user does, on the tools' class path
     * @param mainClass the class
     * @param args its arguments
     * @return the exit code and output
     */
    public static Result java(String mainClass, String... args)
    {
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(List.of(args));
        try
        {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return new Result(process.waitFor(), output);
        }
        catch (IOException | InterruptedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * What a run gave
     */
    public static class Result
    {
        /** The exit code */
        public final int exitCode;
        /** The output and errors */
        public final String output;

        Result(int exitCode, String output)
        {
            this.exitCode = exitCode;
            this.output = output;
        }
    }
}
