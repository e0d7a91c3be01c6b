/*
 * Modal dialog that collects a player name after a qualifying score. Its OK button passes the
 * text, with spaces turned into underscores, to the applet's setName and then hides the dialog,
 * which lets the blocked show() call return.
 */
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class HiscoreDialog extends Dialog implements ActionListener{

	TextField input;

	public String inp;

	JetrisApplet appl;

	int value;

	HiscoreDialog(Frame parent){
		super(parent);
	}

	/**
	 * Only this constructor sets appl, which actionPerformed needs when OK is pressed.
	 */
	HiscoreDialog(Frame parent, JetrisApplet a){
		super(parent,"New Hi-Score Entry",true);
		setSize(100,170);
		setLayout(new GridLayout(3,1,10,10));
		add(new Label("Enter your name:"));
		input = new TextField("Player",10);
		add(input);
		Button b = new Button("OK");
		b.addActionListener(this);
		add(b);
		appl=a;
	}

	public void actionPerformed(ActionEvent event){
		if((event.getSource() instanceof Button) && ((Button)event.getSource()).getLabel().equals("OK")){
			// Underscores replace spaces, e.g. "Jo Ann" becomes "Jo_Ann", because setName puts the
			// name unencoded into a query string.
			appl.setName(input.getText().replace(' ','_'));
			setVisible(false);
		}
	}

	public Insets getInsets(){
		return new Insets(30,15,30,15);
	}

}
