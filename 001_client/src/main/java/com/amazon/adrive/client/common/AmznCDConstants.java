/*
 * Holds the shared constants for requests to a local HTTP endpoint: the base URL, and the
 * parameter names and values for its actions, task ids, file transfers, control commands and
 * queries. It also defines a few UI and transfer values, a read-only set of domain names, and an
 * enum that maps task-id strings back to constants. Static initialisers fill the enum's lookup map
 * and the domain set when each class loads.
 */
package com.amazon.adrive.client.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class AmznCDConstants {
    public static final String STR_AWING_VERSION = "0.03.28.0";
    public static final int CD_LS_PORT = 9333;
    public static final String CD_LS_URL = "http://localhost:" + CD_LS_PORT + "/";
    public static final String STR_AMZN_CD = "Amazon Cloud Drive";
    public static final String FIRST_TIME = "first_time_run";
    public static final String AWING_PROPERTIES = "/resources/properties/locsvcstage.properties";
    public static final String STR_CD_LS_ACTION = "action";
    public static final String STR_CD_LS_TASK_ID = "taskid";
    public static final String STR_CD_UPLOAD_TASK_ID = "upload";
    public static final String STR_CD_DOWNLOAD_TASK_ID = "download";
    public static final String STR_CD_ALL_TASK_ID = "all";
    public static final String STR_CD_LS_FT = "filetransfer";
    public static final String STR_CD_LS_FT_UPLOAD = "upload";
    public static final String STR_CD_LS_FT_DOWNLOAD = "download";
    public static final String STR_CD_LS_FT_DOWNLOAD_SELECTION = "downloadselection";
    public static final String STR_CD_LS_SELECTION = "selection";
    public static final String STR_CD_LS_LOCAL_PATH = "localpath";
    public static final String STR_CD_LS_CLOUD_PATH = "cloudpath";
    public static final String STR_CD_LS_CTRL = "control";
    public static final String STR_CD_LS_CTRL_ACTION_PAUSE = "pause";
    public static final String STR_CD_LS_CTRL_ACTION_RESUME = "resume";
    public static final String STR_CD_LS_CTRL_ACTION_CANCEL = "cancel";
    public static final String STR_CD_LS_CTRL_ACTION_SHUTDOWN = "shutdown";
    public static final String STR_CD_LS_CTRL_ACTION_LOGIN = "login";
    public static final String STR_CD_LS_CTRL_ACTION_LOGOUT = "logout";
    public static final String STR_CD_LS_CTRL_ACTION_SHOWPROGRESS = "showprogress";
    public static final String STR_CD_LS_CTRL_ACTION_SHOWERRORS = "showerrors";
    public static final String STR_CD_LS_CTR_ACTION_TOUR = "showtour";
    public static final String STR_CD_LS_CTRL_ACTION_PICKDLDIR = "pickdldir";
    public static final String STR_CD_LS_CTRL_ACTION_ABOUT = "showabout";
    public static final String STR_CD_LS_QUERY = "query";
    public static final String STR_CD_LS_QUERY_ALIVE = "alive";
    public static final String STR_CD_LS_QUERY_DLDIR = "dldir";
    public static final String STR_CD_LS_QUERY_LOGINSTATE = "loginstate";
    public static final String STR_CD_LS_QUERY_ACTION = "action";
    public static final String STR_CD_LS_QUERY_ACTION_PROGRESSS = "progress";
    public static final String STR_TRANSFERSTATUS = "transferstatus";
    public static final String STORAGE_QUERY_ACTION = "storage";
    public static final String TOOLTIP_QUERY_ACTION = "tooltip";
    public static final String STR_CD_LS_POLL = "poll";
    public static final String TEXT_HTML_CHARSET_UTF_8 = "text/html;charset=utf-8";
    public static final String STR_TOKEN = "token";
    public static final String STR_CD_DEFAULT_CLOUD_PATH = "/Uploads";

    /**
     * Private, mutable backing set; it is filled only in the static block below and reaches other
     * code only through ACD_DOMAINS.
     */
    private static Set<String> domains = new HashSet<String>();
    /**
     * Assigned in the static block at the end of the class, which runs after the domains
     * initialiser above because static initialisation follows textual order; the wrapper is
     * read-only, so add or remove on it throws UnsupportedOperationException.
     */
    public static final Set<String> ACD_DOMAINS;

    public static final String STR_CD_LS_TMP_DOWNLOAD_NAME = ".tmp";
    public static final int CD_LS_MVING_WIN_SIZE = 30;
    public static final int CD_LS_DELAY_WIN_SIZE = 20;

    /**
     * Its ids match STR_CD_ALL_TASK_ID, STR_CD_UPLOAD_TASK_ID and STR_CD_DOWNLOAD_TASK_ID, and
     * toString returns them unchanged.
     */
    public enum CtrlTaskId {
        All("all"), Upload("upload"), Download("download");

        private final String taskId;
        /**
         * Filled in the static block rather than in the constructor, because an enum constructor
         * may not touch the enum's non-constant static fields; the static block runs after all
         * constants exist.
         */
        private final static Map<String, CtrlTaskId> stringToEnum = new HashMap<String, CtrlTaskId>();

        static {
            for (CtrlTaskId cid : values()) {
                // Keys are the lowercase ids, e.g. "upload" maps to Upload.
                stringToEnum.put(cid.toString(), cid);
            }
        }

        CtrlTaskId(String id) {
            taskId = id;
        }

        public String toString() {
            return taskId;
        }

        /**
         * Lowercases the input first, so "Upload" and "UPLOAD" both give Upload; an unknown string
         * returns null, and a null argument throws NullPointerException.
         */
        public static CtrlTaskId fromString(String strTaskId) {
            return stringToEnum.get(strTaskId.toLowerCase());
        }
    }

    static {
        domains.add("adrive");
        ACD_DOMAINS = Collections.unmodifiableSet(domains);
    }
}
