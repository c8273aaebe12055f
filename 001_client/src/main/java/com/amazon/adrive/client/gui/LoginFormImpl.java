/*
 * Swing sign-in window that collects an email and password, links the device through
 * DeviceMasterAuthClient on a background thread, and hands the outcome to a caller blocked in
 * getAuthToken. Submit (the button or Enter in either field) validates the fields on the event
 * thread, then a worker thread builds AccountCredentials and stores the returned token. Cancel and
 * closing the window post false instead. A BlockingQueue of Booleans is the only handoff between
 * those threads and the waiting caller, and the token field is read only after true is taken.
 * Hidden error labels collapse to zero height, and showErrors recomputes the vertical layout
 * whenever their visibility changes.
 */
package com.amazon.adrive.client.gui;

import com.amazon.adrive.client.auth.LoginForm;
import com.amazon.adrive.client.common.UISetting;
import com.amazon.adrive.client.gui.platforms.OS;
import com.amazon.adrive.client.utils.Utility;
import com.amazon.clouddrive.device.account.AccountCredentials;
import com.amazon.clouddrive.device.account.Credentials;
import com.amazon.clouddrive.device.account.auth.AuthClient;
import com.amazon.clouddrive.device.account.auth.DeviceMasterAuthClient;
import com.amazon.clouddrive.device.client.DeviceId;
import com.amazon.clouddrive.device.net.AbstractHttpClient;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginFormImpl extends JOnTopFrame implements LoginForm {

	/**
	 * Keys looked up in LoginFormProperties for the window's texts, tooltips, link targets and
	 * image resource paths.
	 */
	private static final String PKEY_LNKLBL_TXT_CREATEACCOUNT = "Text_LinkLabel_CreateAccount";
	private static final String PKEY_LNKLBL_LINK_CREATEACCOUNT = "Link_LinkLabel_CreateAccount";
	private static final String PKEY_LNKLBL_LINK_FORGETPASSWORD = "Link_LinkLabel_ForgetPassword";
	private static final String PKEY_LNKLBL_TXT_FORGETPASSWORD = "Text_LinkLabel_ForgetPassword";
	private static final String PKEY_TOOLTIP_KEEPMESIGNIN = "ToolTip_KeepMeSignIn";
	private static final String PKEY_CHK_TXT_KEEPMESIGNIN = "Text_ChkBox_KeepMeSignIn";
	private static final String PKEY_LBL_TXT_PASSWORD = "Text_Lable_Password";
	private static final String PKEY_PATH_ERR_ICON_16 = "Path_Err_Icon_16";
	private static final String PKEY_LBL_TXT_EMAIL = "Text_Label_Email";
	private static final String PKEY_PATH_ERR_ICON_32 = "Path_Err_Icon_32";
	private static final String PKEY_PATH_IMG_SPAN = "Path_Img_Span";
	private static final String PKEY_TOOLTIP_EMAIL = "Tooltip_Email";
	private static final String PKEY_BTN_TOOLTIP_CANCEL = "Tooltip_Btn_Cancel";
	private static final String PKEY_BTN_TXT_CANCEL = "Text_Btn_Cancel";
	private static final String PKEY_BTN_TOOLTIP_SUBMIT = "Tooltip_Btn_Submit";
	private static final String PKEY_BTN_TXT_SUBMIT = "Text_Btn_Submit";
	private static final String PKEY_PATH_IMG_BACKGROUND = "Path_Img_Background";
	private static final String PKEY_Err_NO_PASSWORD = "Text_Err_NoPassword";
	private static final String PKEY_ERR_NO_EMAIL = "Text_Err_No_Email";
	private static final String PKEY_ERR_WRONG_EMAIL_PASSWORD = "Text_Err_WrongEmailPassword";
	private static final String PKEY_UNABLE_SIGN_IN = "Text_Err_UnableSignIn";

	private static final long serialVersionUID = -5042528525374159566L;
	private static final Logger logger = LoggerFactory.getLogger(LoginFormImpl.class);

	/**
	 * Upper bound on email characters, passed to JTextFieldLimited as both the document limit and
	 * the column count.
	 */
	private final int EMAIL_MAX_LEN = 254;
	private final Font BIG_FONT = new Font(UISetting.FONT_NAME, Font.PLAIN, 15);
	private final Font SMALL_FONT = new Font(UISetting.FONT_NAME, Font.PLAIN, 13);
	/**
	 * Error messages are resolved once per instance, when the form is constructed.
	 */
	private final String ERR_UNABLE_SIGN_IN = LoginFormProperties.getString(PKEY_UNABLE_SIGN_IN);
	private final String ERR_WRONG_EMAIL_PASSWORD = LoginFormProperties.getString(PKEY_ERR_WRONG_EMAIL_PASSWORD);
	private final String ERR_NO_EMAIL = LoginFormProperties.getString(PKEY_ERR_NO_EMAIL);
	private final String ERR_NO_PASSWORD = LoginFormProperties.getString(PKEY_Err_NO_PASSWORD);

	/**
	 * Fixed button slots. When OS.isMac() is true, Submit takes RIGHT and Cancel LEFT; otherwise
	 * the reverse. Width is 90 when OS.isWindows() is true and 95 otherwise.
	 */
	private enum ButtonPosition {
		LEFT(245, 340, OS.isWindows() ? 90 : 95, 30),
		RIGHT(340, 340, OS.isWindows() ? 90 : 95, 30);

		Rectangle pos;
		ButtonPosition(final int x, final int y, final int w, final int h) {
			pos = new Rectangle(x, y, w, h);
		}

		/**
		 * Returns a copy, so resizing a button's bounds cannot change the shared rectangle held by
		 * the enum constant.
		 */
		public Rectangle getPos() {
			return new Rectangle(pos);
		}
	}

	/**
	 * RGBA colours for the error labels. ErrBackground is white at alpha 128, so whatever is
	 * behind the label partly shows through.
	 */
	private enum UxColors {
		ErrForeground(144, 0, 0, 255),
		ErrBackground(255, 255, 255, 128),
		TxtBoxBackground(171, 171, 171, 0);
		final Color color;

		UxColors(final int r, final int g, final int b, final int alpha) {
			this.color = new Color(r, g, b, alpha);
		}

		public Color getColor() {
			return this.color;
		}
	}

	private final DeviceId devId;
	private final String devName;
	/**
	 * Written by the worker thread before it puts true into synQueue. The queue's put/take
	 * ordering makes that write visible to getAuthToken once it takes true. Reset to null on each
	 * failed attempt.
	 */
	private AuthClient.AuthTokenObject adpToken = null;
	/**
	 * Unbounded handoff from the event thread and worker threads to getAuthToken: true means a
	 * token was obtained, false means the user cancelled or closed the window.
	 */
	private final BlockingQueue<Boolean> synQueue = new LinkedBlockingQueue<Boolean>();

	private JButton btnSubmit;
	private JCheckBox chkKeepMeSignIn;
	private final JTextField txtEmail;
	private final JPasswordField txtPassword;
	private JLabel lblSpinner;
	private JLabel lblErrPassword;
	private JLabel lblAuthErr;
	private JLabel lblErrEmail;
	private JLabel lblEmail;
	private JLabel lblPassword;
	private JButton btnCancel;

	/**
	 * Builds every component with absolute bounds. The email, password, error and checkbox
	 * positions set here are provisional; showErrors moves those rows at the end.
	 */
	public LoginFormImpl(final DeviceId deviceId, final String deviceName) {
		this.setName("loginFrame");

		this.setIconImage(Utility.getCloudIcon());

		// The window size of the Windows and Mac local client is different
		this.setBounds(OS.isWindows() ? new Rectangle(100, 100, 452, 406) :
			new Rectangle(100, 100, 445, 400));

		// The background image becomes the content pane before any component is added, so the
		// components land on it. If the resource is missing or cannot be read, the default content
		// pane is kept and the form works without the image.
		final URL imgUrl = LoginFormImpl.class.getResource(LoginFormProperties.getString(PKEY_PATH_IMG_BACKGROUND));
		if (imgUrl != null) {
			BufferedImage bgImage;
			try {
				bgImage = ImageIO.read(imgUrl);
				this.setContentPane(new JImageComponent(bgImage));

			} catch (final IOException e) {
				LoginFormImpl.logger.error("Can not load the backgroun image for login form", e);
			}
		}

		// Closing the window counts as cancelling: it posts false so a caller waiting in
		// getAuthToken is released.
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent e) {
				LoginFormImpl.logger.debug("Sign in window is closing : {}", e.toString());
				try {
					LoginFormImpl.this.synQueue.put(false);
				} catch (final InterruptedException ie ) {
					LoginFormImpl.logger.debug("Cancel has been interrupted, ignored", e);
				}
			}

			@Override
			public void windowOpened(final WindowEvent e) {
				LoginFormImpl.logger.debug("Sign in window is opening.");
				// The frame is made always-on-top at the end of construction so it opens above
				// other windows; once it has opened, that is switched off.
				LoginFormImpl.this.setAlwaysOnTop(false);
				LoginFormImpl.this.txtEmail.requestFocusInWindow();
			}
		});

		this.devId = deviceId;
		this.devName = deviceName;

		this.setTitle("Amazon Cloud Drive");

		this.btnSubmit = new JButton(LoginFormProperties.getString(PKEY_BTN_TXT_SUBMIT));
		this.btnSubmit.setOpaque(false);
		this.btnSubmit.setBounds(OS.isMac() ? ButtonPosition.RIGHT.getPos() : ButtonPosition.LEFT.getPos());
		this.btnSubmit.setFont(UISetting.FONT_BTN);
		this.btnSubmit.setMaximumSize(new Dimension(60, 25));
		this.btnSubmit.setToolTipText(LoginFormProperties.getString(PKEY_BTN_TOOLTIP_SUBMIT));
		this.btnSubmit.setDisplayedMnemonicIndex(1);
		this.btnSubmit.setMnemonic(KeyEvent.VK_ENTER);
		this.btnSubmit.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent aEv) {

				// Errors are cleared and Submit is disabled with the spinner shown before
				// validation. setSubmitButtonVisible also lays the form out again, which at this
				// point collapses every error row.
				LoginFormImpl.this.clearAllErrors();
				LoginFormImpl.this.setSubmitButtonVisible(false);

				// Validation only checks for empty fields; email text of any form is accepted
				// here.
				if (LoginFormImpl.this.txtEmail.getText().equals("") == true) {
					LoginFormImpl.this.lblErrEmail.setVisible(true);
				}

				if (LoginFormImpl.this.txtPassword.getPassword().length == 0) {
					LoginFormImpl.this.lblErrPassword.setVisible(true);
				}

				// When either error label is now visible, the else branch re-enables Submit. Its
				// call to showErrors is what gives the newly visible error rows their height.
				if ((LoginFormImpl.this.lblErrEmail.isVisible() == false) &&
					(LoginFormImpl.this.lblErrPassword.isVisible() == false)) {

					// linkDevice runs on a new thread so the event thread is not blocked during
					// the call.
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Each failure path clears the token and shows a message through
							// showAuthError, which also re-enables Submit. Nothing is posted, so
							// the caller keeps waiting for another attempt or a cancel. Rejected
							// credentials and interruption show the wrong email or password text.
							// HTTP client errors and other runtime exceptions show the unable to
							// sign in text.
							try {

								// Credentials combine the typed email and password with the device
								// type and serial number from devId and the device name given to
								// the constructor.
								final Credentials creds = new AccountCredentials(LoginFormImpl.this.txtEmail.getText(),
										new String(LoginFormImpl.this.txtPassword.getPassword()),
										LoginFormImpl.this.devId.getDeviceType(),
										LoginFormImpl.this.devId.getDeviceSerialNumber(),
										LoginFormImpl.this.devName);

								LoginFormImpl.this.adpToken =
									DeviceMasterAuthClient.getInstance().linkDevice(creds);
								// Only success posts to the queue. Submit stays disabled and the
								// spinner visible until getAuthToken hides the window.
								LoginFormImpl.this.synQueue.put(true);
							} catch (final AuthClient.AuthenticationFailedException e) {
								LoginFormImpl.this.adpToken = null;
								LoginFormImpl.this.showAuthError(LoginFormImpl.this.ERR_WRONG_EMAIL_PASSWORD);
								LoginFormImpl.logger.debug("Authentication failed", e);
							} catch (final AbstractHttpClient.HttpClientException e) {
								LoginFormImpl.this.adpToken = null;
								LoginFormImpl.this.showAuthError(LoginFormImpl.this.ERR_UNABLE_SIGN_IN);
								LoginFormImpl.logger.debug("Authentication failed: network errors", e);
							} catch (final InterruptedException e) {
								LoginFormImpl.this.adpToken = null;
								LoginFormImpl.this.showAuthError(LoginFormImpl.this.ERR_WRONG_EMAIL_PASSWORD);
								LoginFormImpl.logger.debug("Authentication failed: logging in interrupted", e);
							} catch (final RuntimeException e) {
								LoginFormImpl.this.adpToken = null;
								LoginFormImpl.this.showAuthError(LoginFormImpl.this.ERR_UNABLE_SIGN_IN);
								LoginFormImpl.logger.error("Authentication failed", e);
							}
						}
					}).start();
				} else {
					LoginFormImpl.this.setSubmitButtonVisible(true);
				}
			}

		});

		// With a null layout every component keeps exactly the bounds set on it, which showErrors
		// relies on when it moves rows.
		this.getContentPane().setLayout(null);
		this.btnSubmit.setPreferredSize(new Dimension(60, 25));
		this.getContentPane().add(this.btnSubmit);

		this.btnCancel = new JButton(LoginFormProperties.getString(PKEY_BTN_TXT_CANCEL));
		this.btnCancel.setOpaque(false);
		this.btnCancel.setBounds(OS.isMac() ? ButtonPosition.LEFT.getPos() : ButtonPosition.RIGHT.getPos());
		this.btnCancel.setFont(UISetting.FONT_BTN);
		this.btnCancel.setMinimumSize(new Dimension(60, 25));
		this.btnCancel.setToolTipText(LoginFormProperties.getString(PKEY_BTN_TOOLTIP_CANCEL));
		// Cancel only posts false. It does not hide the window itself; getAuthToken does that
		// after taking the value.
		this.btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent aEv) {
				try {
					LoginFormImpl.this.synQueue.put(false);
				} catch (final InterruptedException e) {
					LoginFormImpl.logger.debug("Cancel has been interrupted, ignored", e);
				}
			}
		});
		this.btnCancel.setPreferredSize(new Dimension(65, 25));
		this.btnCancel.setMaximumSize(new Dimension(60, 25));
		this.getContentPane().add(this.btnCancel);

		// Email field whose document rejects any insert that would take it past EMAIL_MAX_LEN
		// characters.
		this.txtEmail = new JTextFieldLimited(this.EMAIL_MAX_LEN);
		this.txtEmail.setFont(this.BIG_FONT);
		this.txtEmail.setBounds(122, 168, 240, 25);
		this.getContentPane().add(this.txtEmail);
		// Enter in the email field clicks Submit, running the same validation and sign-in path as
		// a mouse click.
		this.txtEmail.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(final KeyEvent kEvt) {
				if ((LoginFormImpl.this.txtEmail.isFocusOwner() == true) &&
					(kEvt.getKeyCode() == KeyEvent.VK_ENTER)) {
					LoginFormImpl.this.btnSubmit.doClick();
				}
			}

		});
		this.txtEmail.setToolTipText(LoginFormProperties.getString(PKEY_TOOLTIP_EMAIL));
		this.txtEmail.setBackground(new Color(238, 238, 238));

		// Shown only while Submit is disabled; setSubmitButtonVisible toggles the two together.
		this.lblSpinner = new JLabel("");
		this.lblSpinner.setBounds(195, 338, 32, 32);
		this.lblSpinner.setVisible(false);
		this.getContentPane().add(this.lblSpinner);
		this.lblSpinner.setIcon(new ImageIcon(LoginFormImpl.class
				.getResource(LoginFormProperties.getString(PKEY_PATH_IMG_SPAN))));

		// Starts with the wrong email or password text; showAuthError replaces it with the message
		// for each failure.
		this.lblAuthErr = new JLabel(this.ERR_WRONG_EMAIL_PASSWORD);
		this.lblAuthErr.setBorder(new LineBorder(new Color(128, 128, 128), 1, true));
		this.lblAuthErr.setOpaque(true);
		this.lblAuthErr.setFont(this.BIG_FONT);
		this.lblAuthErr.setBackground(UxColors.ErrBackground.getColor());
		this.lblAuthErr.setForeground(UxColors.ErrForeground.getColor());
		this.lblAuthErr.setBounds(38, 135, 382, 45);
		this.getContentPane().add(this.lblAuthErr);
		this.lblAuthErr.setIcon(new ImageIcon(LoginFormImpl.class
				.getResource(LoginFormProperties.getString(PKEY_PATH_ERR_ICON_32))));
		this.lblAuthErr.setVerticalAlignment(SwingConstants.TOP);

		this.lblEmail = new JLabel(LoginFormProperties.getString(PKEY_LBL_TXT_EMAIL));
		this.lblEmail.setFont(this.BIG_FONT);
		this.lblEmail.setBounds(38, 180, 81, 16);
		this.getContentPane().add(this.lblEmail);
		this.lblEmail.setForeground(Color.WHITE);
		this.lblEmail.setHorizontalAlignment(SwingConstants.RIGHT);

		this.lblErrEmail = new JLabel(this.ERR_NO_EMAIL);
		this.lblErrEmail.setBorder(new LineBorder(new Color(128, 128, 128), 1, true));
		this.lblErrEmail.setOpaque(true);
		this.lblErrEmail.setFont(this.SMALL_FONT);
		this.lblErrEmail.setForeground(UxColors.ErrForeground.getColor());
		this.lblErrEmail.setBackground(UxColors.ErrBackground.getColor());
		this.lblErrEmail.setBounds(129, 194, 240, 25);
		this.getContentPane().add(this.lblErrEmail);
		this.lblErrEmail.setIcon(new ImageIcon(LoginFormImpl.class
				.getResource(LoginFormProperties.getString(PKEY_PATH_ERR_ICON_16))));

		this.lblPassword = new JLabel(LoginFormProperties.getString(PKEY_LBL_TXT_PASSWORD));
		this.lblPassword.setFont(this.BIG_FONT);
		this.lblPassword.setForeground(Color.WHITE);
		this.lblPassword.setBounds(38, 212, 81, 16);
		this.getContentPane().add(this.lblPassword);
		this.lblPassword.setHorizontalAlignment(SwingConstants.RIGHT);

		this.lblErrPassword = new JLabel(this.ERR_NO_PASSWORD);
		this.lblErrPassword.setBorder(new LineBorder(new Color(128, 128, 128), 1, true));
		this.lblErrPassword.setOpaque(true);
		this.lblErrPassword.setFont(this.SMALL_FONT);
		this.lblErrPassword.setBounds(129, 232, 240, 25);
		this.lblErrPassword.setBackground(UxColors.ErrBackground.getColor());
		this.lblErrPassword.setForeground(UxColors.ErrForeground.getColor());
		this.getContentPane().add(this.lblErrPassword);
		this.lblErrPassword.setIcon(new ImageIcon(LoginFormImpl.class
				.getResource(LoginFormProperties.getString(PKEY_PATH_ERR_ICON_16))));

		this.chkKeepMeSignIn = new JCheckBox(LoginFormProperties.getString(PKEY_CHK_TXT_KEEPMESIGNIN));
		this.chkKeepMeSignIn.setFont(this.BIG_FONT);
		this.chkKeepMeSignIn.setOpaque(false);
		this.chkKeepMeSignIn.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
		this.chkKeepMeSignIn.setToolTipText(LoginFormProperties.getString(PKEY_TOOLTIP_KEEPMESIGNIN));
		this.chkKeepMeSignIn.setForeground(Color.WHITE);
		this.chkKeepMeSignIn.setBounds(129, 242, 168, 25);
		this.getContentPane().add(this.chkKeepMeSignIn);
		// Keep me signed in starts checked; rememberCredentials reports its current state.
		this.chkKeepMeSignIn.setSelected(true);

		// Hyperlink labels take their link target and text from LoginFormProperties. The
		// forgot-password x position depends on OS.isMac().
		final JHyperlinkLabel lnklblForgotPassword = new JHyperlinkLabel(null, null);
		lnklblForgotPassword.setBounds(OS.isMac() ? 90 : 98, 307, 148, 16);
		this.getContentPane().add(lnklblForgotPassword);
		lnklblForgotPassword.setHorizontalAlignment(SwingConstants.LEFT);
		lnklblForgotPassword.setForeground(Color.WHITE);
		lnklblForgotPassword.setFont(this.SMALL_FONT);
		lnklblForgotPassword.setLink(LoginFormProperties.getString(PKEY_LNKLBL_LINK_FORGETPASSWORD));
		lnklblForgotPassword.setText(LoginFormProperties.getString(PKEY_LNKLBL_TXT_FORGETPASSWORD));

		final JHyperlinkLabel lnklblCreateAccount = new JHyperlinkLabel(null, null);
		lnklblCreateAccount.setBounds(245, 307, 193, 16);
		this.getContentPane().add(lnklblCreateAccount);
		lnklblCreateAccount.setForeground(Color.WHITE);
		lnklblCreateAccount.setFont(this.SMALL_FONT);
		lnklblCreateAccount.setLink(LoginFormProperties.getString(PKEY_LNKLBL_LINK_CREATEACCOUNT));
		lnklblCreateAccount.setText(LoginFormProperties.getString(PKEY_LNKLBL_TXT_CREATEACCOUNT));

		this.txtPassword = new JPasswordField();
		this.txtPassword.setBounds(129, 210, 240, 25);
		this.txtPassword.setBackground(new Color(238, 238, 238));
		this.getContentPane().add(this.txtPassword);
		// Enter in the password field also clicks Submit.
		this.txtPassword.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(final KeyEvent kEvt) {
				if ((LoginFormImpl.this.txtPassword.isFocusOwner() == true) &&
					(kEvt.getKeyCode() == KeyEvent.VK_ENTER)) {
					LoginFormImpl.this.btnSubmit.doClick();
				}
			}
		});

		// Hiding every error label before showErrors makes the first layout the compact one, with
		// every error row at zero height.
		this.clearAllErrors();

		this.setResizable(false);
		this.setLocationRelativeTo(null);
		this.setAlwaysOnTop(true);
		this.showErrors();
	}

	/**
	 * Shows the sign-in error and enables Submit again. The worker thread of a failed attempt calls
	 * this, so the change is made on the event thread.
	 */
	private void showAuthError(final String text) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				LoginFormImpl.this.lblAuthErr.setText(text);
				LoginFormImpl.this.lblAuthErr.setVisible(true);
				LoginFormImpl.this.setSubmitButtonVisible(true);
			}
		});
	}

	/**
	 * One flag drives two opposite states: Submit enabled with the spinner hidden, or Submit
	 * disabled with the spinner shown. It then lays the form out again, so error labels whose
	 * visibility changed just before get their proper height.
	 */
	protected void setSubmitButtonVisible(final boolean visible) {
		this.btnSubmit.setEnabled(visible);
		this.lblSpinner.setVisible(!visible);
		this.showErrors();
	}

	/**
	 * Only hides the labels. Their rows keep their old height until showErrors runs.
	 */
	public void clearAllErrors() {
		this.lblAuthErr.setVisible(false);
		this.lblErrEmail.setVisible(false);
		this.lblErrPassword.setVisible(false);
	}

	/**
	 * Stacks the rows top to bottom below the auth error label, giving each hidden error label
	 * zero height so the rows below move up. With nothing visible, emailTop = 135 + 0 + 40 = 175.
	 * The email field then sits at 171 and its error at 171 + 25 + 5 = 201 with height 0. That
	 * gives pwdTop = 201 + 0 + 5 = 206, the password field at 202, its error at 232 and the
	 * checkbox at 237.
	 */
	public void showErrors() {

		// aeBound is a copy used only for the arithmetic; lblAuthErr keeps its own bounds. With
		// the auth error shown, emailTop = 135 + 40 + 20 = 195.
		final Rectangle aeBound = this.lblAuthErr.getBounds();
		aeBound.setSize((int)aeBound.getWidth(),
				this.lblAuthErr.isVisible() == true ? 40 : 0);

		final int emailTop = (int)(aeBound.getY() + aeBound.getHeight() +
				(this.lblAuthErr.isVisible() == true ? 20 : 40));

		final Rectangle emlblBound = this.lblEmail.getBounds();
		emlblBound.setLocation((int)emlblBound.getX(), emailTop);
		this.lblEmail.setBounds(emlblBound);

		final Rectangle emtxtBound = this.txtEmail.getBounds();
		// The email field takes the password field's x rather than its own, so both inputs share
		// one column.
		emtxtBound.setLocation(this.txtPassword.getX(), emailTop-4);
		this.txtEmail.setBounds(emtxtBound);

		final Rectangle emErrBound = this.lblErrEmail.getBounds();
		emErrBound.setLocation(this.txtPassword.getX(),
				this.txtEmail.getY() + this.txtEmail.getHeight() + 5);
		emErrBound.setSize(this.txtPassword.getWidth(),
				this.lblErrEmail.isVisible() == true ? 25 : 0);
		this.lblErrEmail.setBounds(emErrBound);

		// Reads the height just set on lblErrEmail. A visible email error gives pwdTop = 201 + 25
		// + 8 = 234 instead of 206 in the all-hidden layout.
		final int pwdTop = (int)(emErrBound.getY() + this.lblErrEmail.getHeight() +
				(this.lblErrEmail.isVisible() == true ? 8 : 5));

		final Rectangle pwdlblBound = this.lblPassword.getBounds();
		pwdlblBound.setLocation((int)pwdlblBound.getX(), pwdTop);
		this.lblPassword.setBounds(pwdlblBound);

		final Rectangle pwdtxtBound = this.txtPassword.getBounds();
		pwdtxtBound.setLocation((int)pwdtxtBound.getX(), pwdTop-4);
		this.txtPassword.setBounds(pwdtxtBound);

		final Rectangle pwdErrBound = this.lblErrPassword.getBounds();
		pwdErrBound.setLocation(this.txtPassword.getX(),
				this.txtPassword.getY() + this.txtPassword.getHeight() + 5);
		pwdErrBound.setSize(this.txtPassword.getWidth(),
				this.lblErrPassword.isVisible() == true ? 25 : 0);
		this.lblErrPassword.setBounds(pwdErrBound);

		// The checkbox sits 5 pixels below the password error row, whose height is 0 when hidden.
		final Rectangle kpMeBound = this.chkKeepMeSignIn.getBounds();
		kpMeBound.setLocation((int)kpMeBound.getX(),
				this.lblErrPassword.getY()+this.lblErrPassword.getHeight() + 5);
		this.chkKeepMeSignIn.setBounds(kpMeBound);

		// Focus left on Cancel is moved to Submit after each layout pass.
		if (this.btnCancel.isFocusOwner() == true) {
			this.btnSubmit.requestFocus();
		}
	}

	/**
	 * Blocks the calling thread until the queue yields a result, so it must not run on the event
	 * thread: there it would stop Submit, Cancel and window-close events from being handled. The
	 * window is hidden once a result arrives. False becomes LoginCancelledException, and true
	 * returns the token the worker stored.
	 */
	@Override
	public AuthClient.AuthTokenObject getAuthToken() throws LoginCancelledException {
		this.repaint();
		this.setOnTop();
		this.txtEmail.requestFocusInWindow();

		Boolean isLoggedIn = null;
		// take never returns null, so the loop ends after the first value. An interrupt while
		// waiting is reported as a cancelled login and leaves the window visible.
		while (isLoggedIn == null) {
			try {
				isLoggedIn = this.synQueue.take();
			} catch (final InterruptedException e) {
				LoginFormImpl.logger.error("Interrupted", e);
				throw new LoginCancelledException();
			}
		}
		this.setVisible(false);

		if (isLoggedIn == false) {
			throw new LoginCancelledException();
		}
		return this.adpToken;
	}

	@Override
	public boolean rememberCredentials() {
		// Reads the checkbox when called, so it reflects whatever the user left selected.
		return this.chkKeepMeSignIn.isSelected();
	}

	/**
	 * Shows the form on its own with the system look and feel; a failure to set it is ignored and
	 * Swing's default is used. Device id and name are passed as null here.
	 */
	public static void main(final String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (final Exception e1) {}

		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					final JFrame frame = new LoginFormImpl(null, null);
					frame.setVisible(true);
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Non-static inner class: it needs a LoginFormImpl instance because the document type it
	 * builds is an inner class too.
	 */
	public class JTextFieldLimited extends JTextField {

        private static final long serialVersionUID = -1451724275089942357L;

        public JTextFieldLimited(final int limit) {
            super(new FixedLengthPlainDocument(limit), "", limit);
        }

    }

	private class FixedLengthPlainDocument extends PlainDocument {
		private static final long serialVersionUID = -4856664897011848897L;
		private final int limit;

		public FixedLengthPlainDocument(final int limit) {
			super();
			this.limit = limit;
		}

		/**
		 * Rejects the whole insert rather than truncating it. With 250 characters present, pasting
		 * 10 gives 260 > 254 and nothing is inserted, while pasting 4 reaches exactly 254 and is
		 * accepted. A null string is ignored.
		 */
		@Override
		public void insertString(final int offset, final String str, final AttributeSet attr)
				throws BadLocationException {
			if (str == null) {
				return;
			}

			if ((this.getLength() + str.length()) <= this.limit) {
				super.insertString(offset, str, attr);
			}
		}
	}
}
