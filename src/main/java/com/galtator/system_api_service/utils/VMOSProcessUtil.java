/*
 * Finds processes by user id and reads per-process details from the Linux /proc filesystem, with
 * one lookup going through ActivityManager instead. getProcessesByUid scans the numeric /proc
 * directories, keeps those whose status Uid field matches, and names each one from its cmdline
 * file. getAllChildPidByParent stores that uid scan for the caller's own uid in a static snapshot,
 * then walks parent links recursively by reading each snapshot entry's PPid. Because the snapshot
 * is a shared static field, getAllChildPidByPid relies on getAllChildPidByParent having filled it
 * first, and overlapping calls replace each other's snapshot.
 */
package com.galtator.system_api_service.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class VMOSProcessUtil {
    private static String TAG = "VMOSProcessUtil";

    public static String getPidName(int pid) {
        return getPidName(String.valueOf(pid));
    }

    /**
     * Returns the first line of /proc/<pid>/cmdline, or null when the file can't be read or is
     * empty, since readLine then yields null. trim also strips trailing NUL separators, because
     * they are below U+0020, but NULs between arguments stay in the string.
     */
    public static String getPidName(String pid) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String line = in.readLine();

            if (!TextUtils.isEmpty(line)) {
                line = line.trim();
            }
            return line;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    public static List<ProcessInfo> getNativeProcessesByUid(int uid) {

        List<ProcessInfo> list = new ArrayList<>();

        File[] procFiles = new File("/proc").listFiles();

        if (procFiles == null) {
            return list;
        }

        // Only directories with all-digit names are process entries; other /proc entries such as
        // "self" or "net" are skipped by isNum.
        for (File procDir : procFiles) {
            if (!isNum(procDir.getName())) {
                continue;
            }
            BufferedReader in = null;
            File proc = new File("/proc/" + procDir.getName() + "/status");
            try {
                in = new BufferedReader(new FileReader(proc));
                String line;
                while ((line = in.readLine()) != null) {
                    // A status line shorter than three characters would throw here; the catch
                    // below absorbs it, and that process is left out of the result.
                    if (line.substring(0, 3).equalsIgnoreCase("Uid")) {
                        // The text after the last tab is taken, which for the Uid line is the last
                        // of its tab-separated ids, not the first.
                        int nativeUid = Integer.parseInt(line.substring(line.lastIndexOf("\t") + 1).trim());
                        if (nativeUid == uid) {

                            final ProcessInfo targetProcessInfo = new ProcessInfo();
                            targetProcessInfo.pid = Integer.parseInt(procDir.getName());
                            targetProcessInfo.uid = uid;
                            targetProcessInfo.processName = getPidName(targetProcessInfo.pid);

                            list.add(targetProcessInfo);
                            // Once the Uid line has been handled for a process, the remaining
                            // status lines are not read.
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        Log.d(TAG, "getNativeProcessesByUid() returned: " + "\n" + list);

        return list;
    }

    public static List<ProcessInfo> getZygoteForkedProcessesByUid(Context context, int uid) {

        List<ProcessInfo> ret = new ArrayList<>();

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> listInfo = activityManager.getRunningAppProcesses();

        // Only this service's process list is filtered here; nothing in this method reads /proc.
        for (ActivityManager.RunningAppProcessInfo procInfo : listInfo) {

            if (procInfo.uid != uid) {
                continue;
            }

            ProcessInfo processInfo = new ProcessInfo();
            processInfo.pid = procInfo.pid;
            processInfo.uid = procInfo.uid;
            processInfo.processName = procInfo.processName;
            ret.add(processInfo);
        }


        Log.d(TAG, "getZygoteForkedProcessesByUid() total ret : " + ret.size());

        return ret;
    }

    public static List<ProcessInfo> getProcessesByUid(int uid) {
        // The HashSet drops entries with the same pid and uid, because equals and hashCode use
        // only those two fields and ignore processName.
        Set<ProcessInfo> set = new HashSet<>();
        try {
            List<ProcessInfo> nativeProcesses = getNativeProcessesByUid(uid);
            set.addAll(nativeProcesses);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>(set);
    }

    public static class ProcessInfo implements Comparable {
        public int pid;
        public int uid;
        public String processName;

        @Override
        public String toString() {
            return "ProcessInfo{" +
                    "pid=" + pid +
                    ", uid=" + uid +
                    ", processName='" + processName + '\'' +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ProcessInfo that = (ProcessInfo) o;
            return pid == that.pid && uid == that.uid;
        }

        @Override
        public int hashCode() {
            return Objects.hash(pid, uid);
        }

        @Override
        public int compareTo(Object o) {
            int otherPid = 0;
            // A non-ProcessInfo argument is compared as if its pid were 0, so any positive pid
            // sorts after it.
            if (o instanceof ProcessInfo) {
                otherPid = ((ProcessInfo) o).pid;
            }
            return Integer.compare(this.pid, otherPid);
        }
    }

    public static List<ProcessInfo> getMyPidListByUid(int processUid) {
        return getProcessesByUid(processUid);
    }

    /**
     * Scans from the last character to the first; an empty name has no characters to fail on and
     * returns true.
     */
    private static boolean isNum(String fileName) {
        for (int i = fileName.length(); --i >= 0; ) {
            if (!Character.isDigit(fileName.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static List<Integer> getAllChildPidByParent(int pid) {
        List<Integer> list = new ArrayList<>();
        // The snapshot has to be set before addChildId runs, since getAllChildPidByPid loops over
        // it. Only processes of this app's own uid are in it, so children running under another
        // uid are never found.
        MY_PID_LIST_SHOT = getMyPidListByUid(Process.myUid());
        addChildId(list, pid);
        return list;
    }

    /**
     * Adds all direct children of pid first, then recurses into each in turn. Example: if 100 has
     * children 101 and 102, and 101 has child 103, the list becomes [101, 102, 103].
     */
    private static void addChildId(List<Integer> list, int pid) {
        List<Integer> childPids = getAllChildPidByPid(pid);
        if (childPids.size() > 0) {
            list.addAll(childPids);
            for (Integer childPid : childPids) {
                addChildId(list, childPid);
            }
        }
    }

    // Snapshot of this uid's processes, taken once per getAllChildPidByParent call
    private static List<ProcessInfo> MY_PID_LIST_SHOT;

    /**
     * Rereads the status file of every snapshot entry on each call, so the work grows with
     * snapshot size times the number of pids visited. A process that has exited gives a null PPid,
     * which TextUtils.equals treats as no match.
     */
    private static List<Integer> getAllChildPidByPid(int pid) {
        List<Integer> childPids = new ArrayList<>();
        String parentPid = "" + pid;
        for (ProcessInfo process : MY_PID_LIST_SHOT) {
            String ppidByPid = getPpidByPid("" + process.pid);
            if (TextUtils.equals(parentPid, ppidByPid)) {
                childPids.add(process.pid);
            }
        }
        return childPids;
    }


    public static String getPpidByPid(String pid) {
        BufferedReader in;
        File proc = new File("/proc/" + pid + "/status");
        try {
            in = new BufferedReader(new FileReader(proc));
        } catch (Exception e) {
            return null;
        }
        try {
            String line;
            while ((line = in.readLine()) != null) {
                // Compares the first four characters without regard to case, so the status line
                // "PPid:" matches; the value is the text after its last tab.
                if (line.substring(0, 4).equalsIgnoreCase("Ppid")) {
                    return line.substring(line.lastIndexOf("\t") + 1);
                }
            }
        } catch (IOException e) {
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static String getProcStatusByKey(int pid, String key) {
        BufferedReader in;
        File proc = new File("/proc/" + pid + "/status");
        try {
            in = new BufferedReader(new FileReader(proc));
        } catch (Exception e) {
            return null;
        }
        try {
            String line;
            while ((line = in.readLine()) != null) {
                // The match is a case-sensitive prefix test, so a key can also match a longer
                // field name that starts with it. The returned text is whatever follows the last
                // tab and is not trimmed.
                if (line.startsWith(key)) {
                    return line.substring(line.lastIndexOf("\t") + 1);
                }
            }
        } catch (IOException e) {
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Encodes the major and minor kernel version as a three-digit number, or returns 100 when the
     * version is empty, has no dot, or can't be parsed.
     */
    public static int getFormattedKernelVersion() {
        String version = System.getProperty("os.version");

        if (TextUtils.isEmpty(version)) {
            return 100;
        }

        int firstDot = version.indexOf('.');
        if (firstDot == -1) {
            return 100;
        }

        try {
            int endIndex = version.indexOf('.', ++firstDot);
            if (endIndex != -1) {

                // Cuts off everything from the second dot on. For example, "4.14.117" becomes
                // "4.14".
                version = version.substring(0, endIndex);

            }

            // Four or more characters mean a two-digit minor, so the dot is removed: "4.14" gives
            // 414. Shorter text pads the dot with a zero instead: "5.4" gives "504".
            return Integer.parseInt(version.length() >= 4 ? version.replace(".", "").substring(0, 3) : version.replace(".", "0").substring(0, 3));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return 100;
    }
}
