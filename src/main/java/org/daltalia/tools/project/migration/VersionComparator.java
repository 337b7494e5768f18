/*
 * Orders version strings by peeling off one leading segment at a time. _getMajorMinorVersions
 * splits each string into a head and a tail, _compareWholeVersionPart ranks the two heads, and
 * _compare recurses on the tails until the heads differ or what remains is equal. A negative
 * result means the first version ranks ahead. Heads rank "x" first, then "_" builds, then releases
 * from the highest number down, then RC and finally M versions. The reversed flag only swaps the
 * arguments.
 */
package org.daltalia.tools.project.migration;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Version comparator
 */
public class VersionComparator implements Comparator<String>
{
    /**
     * Group 1 is, possessively, the leading run free of '.', 'R', 'C', 'M' and '_'; group 2 is
     * everything from that stop character on, so "4.1RC2" yields "4" and ".1RC2".
     */
    private static final Pattern VERSIONSPLITTER = Pattern.compile("([^\\.RCM_]*+)(.*)");
    
    private boolean _reversed;
    
    VersionComparator()
    {
        this(false);
    }
    
    VersionComparator(boolean reversed)
    {
        _reversed = reversed;
    }

    @Override
    public int compare(String v1, String v2)
    {
        if (_reversed)
        {
            return _compare(v2, v1);
        }
        else
        {
            return _compare(v1, v2);
        }
    }
    
    /**
     * Equal strings end the recursion with 0; for example "4.1RC1" against "4.1" gets past "4" and
     * "1", then compares "RC1" with "", which ranks the RC after the release.
     */
    private int _compare(String v1, String v2)
    {
        if (v1.equals(v2))
        {
            return 0;
        }
        
        Pair<String, String> majorMinorVersion1 = _getMajorMinorVersions(v1);
        Pair<String, String> majorMinorVersion2 = _getMajorMinorVersions(v2);

        int majorVersionCompared = _compareWholeVersionPart(majorMinorVersion1.getLeft(), majorMinorVersion2.getLeft());
        if (majorVersionCompared != 0)
        {
            return majorVersionCompared;
        }
        
        return _compare(majorMinorVersion1.getRight(), majorMinorVersion2.getRight());
    }
    
    private int _compareWholeVersionPart(String v1, String v2)
    {
        if (v1.equals(v2))
        {
            return 0;
        }
        
        if (v1.equals("x"))
        {
            return -1;
        }
        
        if (v2.equals("x"))
        {
            return 1;
        }
        
        return _compareNonEqualsOrXVersionPart(v1, v2);
    }
    
    private int _compareNonEqualsOrXVersionPart(String v1, String v2)
    {
        // _Site version is always better than a release
        if (v1.startsWith("_") && !v2.startsWith("_"))
        {
            return -1;
        }
        if (v2.startsWith("_") && !v1.startsWith("_"))
        {
            return 1;
        }
        
        // M0, M1, M2 ... version is worse than release or RC
        if (v1.startsWith("M") && !v2.startsWith("M"))
        {
            return 1;
        }
        if (v2.startsWith("M") && !v1.startsWith("M"))
        {
            return -1;
        }
        
        // RC0, RC1, RC2 version is always before a release
        if (v1.startsWith("RC") && !v2.startsWith("RC"))
        {
            return 1;
        }
        if (v2.startsWith("RC") && !v1.startsWith("RC"))
        {
            return -1;
        }
        
        // M1 > M0, _Site_1 > _Site_0
        String[] v1Arr = v1.split("_|M|RC");
        String[] v2Arr = v2.split("_|M|RC");
        
        // The operands are swapped so higher numbers rank first: "2" against "3" gives
        // 3.compareTo(2) = 1, placing "3" ahead. A missing segment, as in "4.8" against "4.8.1",
        // counts as 0.
        return Integer.valueOf(StringUtils.defaultIfEmpty(v2Arr[v2Arr.length -1], "0")).compareTo(Integer.valueOf(StringUtils.defaultIfEmpty(v1Arr[v1Arr.length -1], "0")));
    }
    
    private Pair<String, String> _getMajorMinorVersions(String version)
    {
        Matcher m = VERSIONSPLITTER.matcher(version);
        m.matches();
        
        // An empty head means the string starts with a stop character, so the whole remainder
        // becomes the head and the tail is empty, e.g. "_Site_1" gives ("_Site_1", "").
        if (StringUtils.isEmpty(m.group(1)))
        {
            // This is the minor version (e.g. xxxx or .xxxx)
            return Pair.of(StringUtils.removeStart(m.group(2), "."), "");
        }
        else
        {
            return Pair.of(m.group(1), StringUtils.removeStart(m.group(2), "."));            
        }
    }
}
