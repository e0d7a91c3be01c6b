// Stand-in for the applet's host (a browser's Java plug-in or an applet viewer), none of which
// runs on Java 17. It does the host's part only: it prints the applet's info and parameters,
// shows a Frame with the applet and a status line, calls init() (the applet appears when it is
// done), then start(); closing the Frame calls stop() and destroy(). The codebase is the folder
// JetrisApplet.class was loaded from, parameters are name=value arguments, and showDocument()
// prints the URL, for the hi-score server and the web site are not this project.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings("removal")
public class AppletViewer extends Frame implements AppletStub, AppletContext{

	Applet applet;
	Label status = new Label();
	Map<String,String> params = new HashMap<String,String>();

	public static void main(String[] args){
		new AppletViewer(new JetrisApplet(),args);
	}

	public AppletViewer(Applet a, String[] args){
		super("Applet Viewer: " + a.getClass().getName());
		applet = a;
		for(String arg : args)
			params.put(arg.substring(0,arg.indexOf('=')).toLowerCase(),arg.substring(arg.indexOf('=') + 1));
		System.out.println(a.getAppletInfo());
		for(String[] p : a.getParameterInfo())
			System.out.println("parameter " + String.join(", ",p));
		a.setStub(this);
		add(a,BorderLayout.CENTER);
		add(status,BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent event){
				applet.stop();
				applet.destroy();
				dispose();
			}
		});
		appletResize(300,255); // the <applet> tag's width and height
		a.setVisible(false); // hidden until init() is done, as in a browser
		setVisible(true);
		a.init();
		a.setVisible(true);
		validate();
		a.start();
	}

	public boolean isActive(){
		return isDisplayable();
	}

	public URL getDocumentBase(){
		return getCodeBase();
	}

	public URL getCodeBase(){
		return applet.getClass().getProtectionDomain().getCodeSource().getLocation();
	}

	public String getParameter(String name){
		return params.get(name.toLowerCase());
	}

	public AppletContext getAppletContext(){
		return this;
	}

	public void appletResize(int width, int height){
		applet.setPreferredSize(new Dimension(width,height));
		pack();
	}

	public AudioClip getAudioClip(URL url){
		return Applet.newAudioClip(url);
	}

	public Image getImage(URL url){
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	/**
	 * Always null here. A real applet context finds the applet of that name in the same document.
	 */
	public Applet getApplet(String name){
		return null;
	}

	/**
	 * Null here, where a real context returns the document's applets.
	 */
	public Enumeration<Applet> getApplets(){
		return null;
	}

	public void showDocument(URL url){
		System.out.println("showDocument: " + url);
	}

	public void showDocument(URL url, String target){
		showDocument(url);
	}

	public void showStatus(String text){
		status.setText(text);
	}

	public void setStream(String key, InputStream stream){
	}

	public InputStream getStream(String key){
		return null;
	}

	public Iterator<String> getStreamKeys(){
		return null;
	}
}
