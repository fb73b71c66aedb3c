/*
 * Runs df through a shell with a 3-second timeout and keeps the rows for /dev devices and for
 * NFS-style or SMB-style remote sources. Each row is returned as space-joined fields with the
 * percent signs removed from the use and inode-use columns. Rows whose source or mount point is in
 * the comma-separated ignore-paths option are dropped. While building the list, the code records a
 * message when the /data mount reaches the critical threshold, so getCriticalError reflects the
 * latest genDiskStats call. Each call clears and refills the same list object it returns.
 */
package com.fenrerex.mediacentric.servicesagent.core.disk;

import com.fenrerex.mediacentric.servicesagent.AppServer;
import com.fenrerex.mediacentric.servicescommon.core.OptionKey;
import com.fenrerex.mediacentric.servicescommon.shell.Shell;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskStats {
    private final List<String> mDisks = new ArrayList<>();

    private static final transient Logger LOGGER = LoggerFactory.getLogger(DiskStats.class);

    private String criticalError = "";
    /**
     * This is the default percent. Each check replaces it with the configured critical disk limit
     * when that limit is above zero, and a non-positive limit keeps the last value.
     */
    private int criticalDiskThreshold = 98;

    /**
     * Only the partition mounted exactly at this path can raise a critical error, and the compare
     * ignores case.
     */
    private static String criticalErrorDiskReferecencePart = "/data";

    public List<String> genDiskStats() {
        mDisks.clear();
        criticalError = "";

        // An empty option gives no exceptions. Entries are matched exactly against the source and
        // mount columns, so spaces after commas stay part of an entry.
        List<String> pathExceptions = new ArrayList<>();
        String configPathExceptions = AppServer.getInstance().getConfiguration().getOption(OptionKey.storage_ignore_paths);

        LOGGER.debug("DiskStat exceptions : " + configPathExceptions);
        if(!configPathExceptions.isEmpty()) {
            pathExceptions.addAll(Arrays.asList(configPathExceptions.split(",")));
        }

        // The columns come out in this order: source, size, used, avail, pcent, target, ipcent.
        // The indexes 0 to 6 below depend on that order.
        String dfCmd = "/usr/bin/timeout 3 /bin/df --output=source,size,used,avail,pcent,target,ipcent";

        try {
            String[] dfOut = Shell.commandCall(dfCmd);
            for (String dfLine : dfOut) {
                // One output element may hold several rows, so it is split again on newlines.
                String[] lines = dfLine.split("\n");
                for (String line : lines) {
                    // Lines that mention the df command path are not data rows.
                    if (line.contains("/bin/df"))
                        continue;

                    if (!isCandidate(line))
                        continue;

                    // Collapses runs of spaces so that split gives one entry per column, e.g.
                    // "/dev/sda1   100  40  60  40% /data  5%" gives 7 values.
                    line = line.replaceAll("( )+"," ");
                    List<String> values = Arrays.asList(line.split(" "));
                    // Rows with fewer than seven fields are skipped.
                    if (values.size() >= 7 && !pathExceptions.contains(values.get(0)) && !pathExceptions.contains(values.get(5))) {
                        String val = values.get(4);
                        // Cuts the value from its last % onward, e.g. "40%" becomes "40", so
                        // hasCriticalQuotas can parse it as an integer.
                        if(val.contains("%")){
                            val = val.substring(0, val.lastIndexOf("%"));
                            values.set(4,val);
                        }
                        val = values.get(6);
                        if(val.contains("%")) {
                                val = val.substring(0, val.lastIndexOf("%"));
                                values.set(6, val);
                        }
                        mDisks.add(StringUtils.join(values, " "));

                        // Sets criticalError when this row is the /data mount at or above the
                        // threshold, and a later matching row overwrites it.
                        hasCriticalQuotas(values);
                    }

                }
            }
        } catch (IOException e) {
            LOGGER.error("DiskStats : unable to read disk usage with command [" + dfCmd + "]", e);
        }

        return mDisks;
    }

    /**
     * Accepts local block devices and remote sources shaped like host:/path or //host/share.
     */
    private boolean isCandidate(final String line) {
        boolean ok = line.startsWith("/dev/")
                || checkNFS(line)
                || checkSAMBA(line);
        LOGGER.debug("DiskStat line [" + ok +"] - " + line);
        return ok;
    }

    private boolean checkNFS(final String line) {
        // Matches when ":/" appears somewhere and a space follows later, e.g. "nas:/export 100
        // ...".
        String ipLikePattern = ".*:/.* .*";

        Pattern pattern = Pattern.compile(ipLikePattern);
        Matcher matcher = pattern.matcher(line);

        return matcher.matches();
    }

    private boolean checkSAMBA(final String line) {
        // The line must start with // and contain a space after it.
        String ipLikePattern = "//.* .*";

        Pattern pattern = Pattern.compile(ipLikePattern);
        Matcher matcher = pattern.matcher(line);

        return matcher.matches();
    }

    private boolean hasCriticalQuotas(final List<String> values) {
        String mount = values.get(5);
        // The pcent column must be numeric at this point, which genDiskStats ensures by stripping
        // its % sign first.
        int percent = Integer.valueOf(values.get(4));

        int limit = AppServer.getInstance().getConfiguration().getCriticalDiskLimit();
        criticalDiskThreshold = limit > 0 ? limit : criticalDiskThreshold;

        // For example, with no positive configured limit the threshold stays 98, so /data at 98
        // gives 98 >= 98 and sets a message naming the source device.
        if(mount.compareToIgnoreCase(criticalErrorDiskReferecencePart) == 0 && percent >= criticalDiskThreshold) {
            criticalError = "DiskStats : Partition " + values.get(0) + " reached " + criticalDiskThreshold + "%";
            LOGGER.error("Critical value detected => " + criticalError);
            return true;
        }
        return false;
    }

    /**
     * This is empty unless the latest genDiskStats call saw /data at or above the threshold.
     */
    public String getCriticalError() {
        return criticalError;
    }
}
