/*
 * Builds a tools directory holding the shipped stylesheet, a one-target Ant build that calls
 * propose-modifications, and a components XML where Runtime's master is 4.8.x and the Forms branch
 * 1.0.x depends on the obsolete Runtime 4.7.x. Once a 4.8.0 release of runtime is in a local Ivy
 * repository, the build is expected to fail with a proposal, and the rewritten XML is read back to
 * check a new 4.9.x master and an obsolete Forms 1.0.x. The same runner is then used again and
 * again on the same files, so each run reads what the previous run wrote: first a clean pass, then
 * a new proposal after 4.9.0 is published, then a failure on a master branch name that is not
 * numeric.
 */
package org.daltalia.tools.handlecomponents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.daltalia.tools.AntRunner;
import org.daltalia.tools.Branch;
import org.daltalia.tools.Components;
import org.daltalia.tools.IvyRepository;
import org.daltalia.tools.Utils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Proposals on daltalia-components.xml, applied by the shipped stylesheet dev/components/utils
 */
class ProposeModificationsTaskTest
{
    @TempDir
    File _root;

    @Test
    void incrementsPublishedMastersAndObsoletesBranchesOfObsoleteKernels() throws Exception
    {
        File tools = new File(_root, "tools/daltalia");
        File components = new File(tools, "daltalia-components.xml");
        Files.createDirectories(new File(tools, "dev/components/utils").toPath());
        // Path.of is relative to the working directory, so the test must run from the project
        // root, where the stylesheet lives.
        Files.copy(Path.of("dev/components/utils/components-to-increment.xsl"), new File(tools, "dev/components/utils/components-to-increment.xsl").toPath());
        File build = new File(tools, "dev/components/build.xml");
        // The task's tempDir comes from java.io.tmpdir, which the runner overrides with the JUnit
        // root, so scratch files stay inside the temporary directory.
        Files.writeString(build.toPath(), "<project name=\"components\" default=\"propose\" xmlns:daltalia=\"antlib:org.daltalia.tools\">\n"
                + "  <target name=\"propose\"><daltalia:propose-modifications tempDir=\"${java.io.tmpdir}/components\"/></target>\n</project>\n");
        // Runtime 4.7.x is obsolete and only Forms 1.0.x depends on it, so 1.0.x is the branch
        // expected to become obsolete.
        Files.writeString(components.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<components>\n"
                + "    <component name=\"Runtime\" type=\"kernel\">\n        <branches>\n"
                + "            <branch name=\"4.8.x\" path=\"master\" mergeFrom=\"4.7.x\"/>\n            <branch name=\"4.7.x\" obsolete=\"true\"/>\n"
                + "        </branches>\n    </component>\n"
                + "    <component name=\"Forms\" type=\"plugins\">\n        <branches>\n"
                + "            <branch name=\"1.1.x\" path=\"master\"><dependencies><dependency name=\"Runtime\" from=\"4.8.x\" to=\"4.8.x\"/></dependencies></branch>\n"
                + "            <branch name=\"1.0.x\"><dependencies><dependency name=\"Runtime\" from=\"4.7.x\" to=\"4.7.x\"/></dependencies></branch>\n"
                + "        </branches>\n    </component>\n</components>\n");
        IvyRepository ivy = new IvyRepository(new File(_root, "ivy"));
        // A release now exists on the current master branch 4.8.x, and that is what leads to a new
        // 4.9.x branch being proposed.
        ivy.publish("release", "org.daltalia", "runtime", "4.8.x", "4.8.0", "20261201120000", "");
        AntRunner ant = new AntRunner(build).property("ivy.settings", ivy.settings).property("java.io.tmpdir", _root);

        // The task reports its proposals by failing the build, and fail() returns the output in
        // which the message is searched.
        assertTrue(ant.fail().contains("There are some components to upgrade."));
        Components proposed = Utils.getDaltaliaComponents(tools);
        // The new branch goes first, and the existing branches keep their order after it.
        assertEquals(List.of("4.9.x", "4.8.x", "4.7.x"), _names(proposed.getComponentByName("Runtime").getBranches()));
        Branch master = proposed.getComponentByName("Runtime").getBranchByPath("master");
        assertEquals("4.9.x", master.getName());
        assertEquals("4.8.x", master.getMergeFrom());
        // 4.8.x keeps its old mergeFrom of 4.7.x, while the new master merges from 4.8.x.
        assertEquals("4.7.x", proposed.getComponentByName("Runtime").getBranchByName("4.8.x").getMergeFrom());
        assertTrue(proposed.getComponentByName("Forms").getBranchByName("1.0.x").isObsolete());
        // The XML declaration and the root element must come out exactly as they were written,
        // newline included.
        assertTrue(Files.readString(components.toPath()).startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<components>"));

        // Reviewed and kept: nothing more to propose
        ant.run();

        // The new master is published in turn: the stylesheet's own output is read again
        ivy.publish("release", "org.daltalia", "runtime", "4.9.x", "4.9.0", "20261215120000", "");
        assertTrue(ant.fail().contains("There are some components to upgrade."));
        // The minor number goes from 9 to 10, so the increment is numeric, and the list now holds
        // four branches.
        assertEquals(List.of("4.10.x", "4.9.x", "4.8.x", "4.7.x"), _names(Utils.getDaltaliaComponents(tools).getComponentByName("Runtime").getBranches()));

        // Renaming the Forms master branch to trunk breaks the x.y.x naming rule that the next run
        // checks.
        Files.writeString(components.toPath(), Files.readString(components.toPath()).replace("name=\"1.1.x\" path=\"master\"", "name=\"trunk\" path=\"master\""));
        // contains() matches the message literally, so the bracketed pattern must appear word for
        // word in the output.
        assertTrue(ant.fail().contains("The branch 'trunk' does not have the [0-9]+.[0-9]+.x form for component Forms"));
    }

    private static List<String> _names(List<Branch> branches)
    {
        // Keeps the branch order as returned, so the assertions also check the order.
        return branches.stream().map(Branch::getName).collect(Collectors.toList());
    }
}
