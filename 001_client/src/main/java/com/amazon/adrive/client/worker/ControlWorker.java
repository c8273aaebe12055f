/*
 * Maps the action parameter of a control request to one operation. Pause, resume and cancel act on
 * a task id through the transfer manager; the others are login, logout, shutdown of the transfers
 * and then of the local server, or opening a window or prompt. Every known action replies with an
 * empty string, and any other action gets the unformatted-request error. errorsText builds the
 * text of the errors dialog from the list of errored transfers.
 */
package com.amazon.adrive.client.worker;

import com.amazon.adrive.client.auth.AuthorizationManager;
import com.amazon.adrive.client.auth.LoginForm;
import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.gui.JStatusFrame;
import com.amazon.adrive.client.gui.JTourFrame;
import com.amazon.adrive.client.gui.MessageBox;
import com.amazon.adrive.client.gui.OnTopWindow;
import com.amazon.adrive.client.localfolder.LocalFolderManagerImpl;
import com.amazon.adrive.client.localsvc.FileTransferManager;
import com.amazon.adrive.client.localsvc.FileTransferManagerImpl;
import com.amazon.adrive.client.localsvc.JettyServer;
import com.amazon.adrive.client.task.TransferTask;

import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the control requests: transfer control, login and logout, shutdown and the windows.
 */
public class ControlWorker implements ServletWorker {
    private static final Logger logger = LoggerFactory.getLogger(ControlWorker.class);

    private final FileTransferManager fileTransferManager;

    public ControlWorker(FileTransferManager fileTransferManager) {
        this.fileTransferManager = fileTransferManager;
    }

    @Override
    public String process(Map<String, String> paras) {
        // String.valueOf turns a missing action into the text "null", so the equals chain below
        // can't throw and an absent action falls through to the error reply.
        String action = String.valueOf(paras.get(AmznCDConstants.STR_CD_LS_ACTION));
        // The task id may be null; it is passed on unchecked for pause, resume and cancel and
        // ignored by the other actions.
        String taskId = paras.get(AmznCDConstants.STR_CD_LS_TASK_ID);
        logger.debug("Control action {} on {}", action, taskId);
        if (action.equals(AmznCDConstants.STR_CD_LS_CTRL_ACTION_PAUSE)) {
            fileTransferManager.pause(taskId);
        } else if (action.equals(AmznCDConstants.STR_CD_LS_CTRL_ACTION_RESUME)) {
            fileTransferManager.resume(taskId);
        } else if (action.equals(AmznCDConstants.STR_CD_LS_CTRL_ACTION_CANCEL)) {
            fileTransferManager.cancel(taskId);
        } else if (action.equals(AmznCDConstants.STR_CD_LS_CTRL_ACTION_LOGIN)) {
            try {
                // A cancelled sign-in is only logged; the reply is still the empty success string.
                AuthorizationManager.getInstance().logIn();
            } catch (LoginForm.LoginCancelledException e) {
                logger.info("User cancelled login", e);
            }
        } else if (action.equals(AmznCDConstants.STR_CD_LS_CTRL_ACTION_LOGOUT)) {
            AuthorizationManager.getInstance().logOut();
        } else if (action.equals(AmznCDConstants.STR_CD_LS_CTRL_ACTION_SHUTDOWN)) {
            // The transfer manager is told to stop before the server; a failure while stopping the
            // server is logged and the reply is still empty.
            fileTransferManager.shutdown();
            try {
                JettyServer.getInstance().shutdown();
            } catch (Exception e) {
                logger.error("Exception is found when server stops", e);
            }
        } else if (action.equals(AmznCDConstants.STR_CD_LS_CTRL_ACTION_SHOWPROGRESS)) {
            OnTopWindow.TopWindowWrapper.bringToTop(JStatusFrame.getInstance());
        } else if (action.equals(AmznCDConstants.STR_CD_LS_CTRL_ACTION_SHOWERRORS)) {
            // DEFAULT_OPTION gives the dialog a single button, so the user can only dismiss it.
            MessageBox.showConfirmDialog(errorsText(), AmznCDConstants.STR_AMZN_CD, JOptionPane.DEFAULT_OPTION);
        } else if (action.equals(AmznCDConstants.STR_CD_LS_CTR_ACTION_TOUR)) {
            JTourFrame.getInstance().start();
        } else if (action.equals(AmznCDConstants.STR_CD_LS_CTRL_ACTION_PICKDLDIR)) {
            LocalFolderManagerImpl.getInstance().doPromptSaveToFolder();
        } else if (action.equals(AmznCDConstants.STR_CD_LS_CTRL_ACTION_ABOUT)) {
            MessageBox.showConfirmDialog(AmznCDConstants.STR_AMZN_CD + "\nVersion " + AmznCDConstants.STR_AWING_VERSION,
                    AmznCDConstants.STR_AMZN_CD, JOptionPane.DEFAULT_OPTION);
        } else {
            logger.warn("Unknown control action: {}", paras);
            return ErrorRequest.UN_FORMATTED_REQUEST.toString();
        }
        return "";
    }

    /**
     * One line per errored transfer: its local path, the error title and its description.
     */
    static String errorsText() {
        // Reads the errors of all tasks from the shared manager instance, not from the one passed
        // to the constructor.
        List<TransferTask> errors = FileTransferManagerImpl.getInstance().getErrors(AmznCDConstants.CtrlTaskId.All);
        // With no errors the dialog shows a fixed sentence instead of empty text.
        if (errors.isEmpty()) {
            return "There are no transfer errors.";
        }
        StringBuilder text = new StringBuilder();
        for (TransferTask task : errors) {
            // For a task at C:\a.txt whose error title is T and description D, the line reads
            // "C:\a.txt: T. D" followed by a newline.
            text.append(task.getLocalPath()).append(": ").append(task.getErrorInfo().errorType.getErrTitle())
                    .append(". ").append(task.getErrorInfo().errorType.getErrDesc()).append('\n');
        }
        return text.toString();
    }
}
