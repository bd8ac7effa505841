/*
 * Dialog that asks for an image number and a password; the caller reads result, imageNumber and
 * password once it closes. OK validates the number and keeps the dialog open on failure. CANCEL
 * closes it with result 0, and dispose detaches the button listeners before releasing the window.
 */
package zaldatra;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import jalvelia.colorpicker.ComponentDialog;
import jalvelia.colorpicker.MessageDialog;

/**
	DownloadDialog class は、レイヤーへダウンロードする画像の番号と
	パスワードを入力させるダイアログです。
*/

class DownloadDialog extends ComponentDialog implements ActionListener {
	/**
	 * -1 until a button acts, 1 after a valid OK, 0 after CANCEL.
	 */
	int result = -1;
	int imageNumber = 0;
	String password = null;

	private Button okButton = null;
	private Button cancelButton = null;
	private TextField numberField = new TextField();
	private TextField passwordField = new TextField();

	public DownloadDialog( Component parent ) {
		super( parent, "レイヤーへ画像のダウンロード", true );

		setLayout( new GridBagLayout() );
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;

		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridheight = 1;
		gbc.insets = new Insets( 8, 8, 0, 8 );
		add( new Label( "画像の番号とパスワードを入力してください" ), gbc );

		gbc.gridwidth = 1;
		gbc.weightx = 0.0;
		add( new Label( "画像の番号：" ), gbc );
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 1.0;
		add( numberField, gbc );

		gbc.gridwidth = 1;
		gbc.weightx = 0.0;
		add( new Label( "パスワード：" ), gbc );
		passwordField.setEchoChar( '*' );
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 1.0;
		add( passwordField, gbc );

		Container buttonPanel = new Panel( new GridLayout( 1,0,4,0));
		okButton = new Button( "OK" );
		cancelButton = new Button( "CANCEL" );
		buttonPanel.add( okButton );
		buttonPanel.add( cancelButton );

		okButton.addActionListener( this );
		cancelButton.addActionListener( this );

		gbc.insets = new Insets( 8, 8, 8, 8 );
		gbc.fill = GridBagConstraints.VERTICAL;
		add( buttonPanel, gbc );
	}

	public void actionPerformed( ActionEvent e ) {
		// AWT buttons report their label as the action command by default, so the labels "OK" and
		// "CANCEL" drive this choice; any other command just disposes with result unchanged.
		if ( (e.getActionCommand()).compareTo( "OK" ) == 0 ) {
			// Invalid input returns before dispose, so the dialog stays open for correction.
			if ( !validateInput() ) return;
			result = 1;
		} else if ( (e.getActionCommand()).compareTo( "CANCEL" ) == 0 ) {
			result = 0;
		}

		dispose();
	}

	/**
	 * The null checks let dispose run twice without touching buttons already detached.
	 */
	public void dispose() {
		if ( okButton != null ) {
			okButton.removeActionListener( this );
			okButton = null;
		}

		if ( cancelButton != null ) {
			cancelButton.removeActionListener( this );
			cancelButton = null;
		}

		removeAll();

		super.dispose();
	}


	// 入力値のチェック
	protected boolean validateInput() {
		try {
			imageNumber = Integer.parseInt( numberField.getText() );
		} catch( Exception e ) {
			// Unparsable text maps to -1 so it fails the positive check below, as do 0 and
			// negative numbers.
			imageNumber = -1;
		}

		if ( imageNumber <= 0 ) {
			MessageDialog dialog = new MessageDialog( this,
				"エラー", "画像の番号には数値を入力してください。",
				0 );
			dialog.centerOnScreen();
			dialog.show();
		}

		// The password is read even when the number is rejected.
		password = passwordField.getText();
		return imageNumber > 0;
	}

}
