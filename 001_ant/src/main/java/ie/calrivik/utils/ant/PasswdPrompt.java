/*
 * An Ant task that prompts on the system console for a password without echoing it and stores the
 * text in the project property named by the property attribute. execute checks its setup, then
 * calls readPassword.
 */
package ie.calrivik.utils.ant;

import java.io.Console;
import java.util.Arrays;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/** Simple ant task to read a password from the console. */

public class PasswdPrompt extends Task {
	private String prompt = "Password: ";
	private String property;
	
	public void setPrompt(String prompt) { this.prompt = prompt; }
	public String getPrompt() { return prompt; }
	
	/** Sets the property to receive the password read from the console */
	public void setProperty(String property) { this.property = property; }
	public String getProperty() { return property; }
	
	public void execute() throws BuildException {
        if (getProject() == null)
            throw new IllegalStateException("project has not been set");
        if (property == null)
        	throw new BuildException("property attribute not set", getLocation());
        // setNewProperty leaves an already-defined property unchanged, as Ant properties are
        // immutable.
        getProject().setNewProperty(property, readPassword());
	}
	
	private String readPassword() {
        Console console = System.console();
        // System.console() is null when the JVM has no interactive console, such as when input or
        // output is redirected.
        if (console == null)
        	throw new BuildException("Unable to read password: no console available", getLocation());
        // The prompt is passed as an argument to "%s" rather than as the format itself, so any %
        // in a custom prompt prints literally.
        char[] passwd = console.readPassword("%s", prompt);
        if (passwd != null) {
	        String p = new String(passwd);
	        // Blanks the char array once the String copy exists, so the array no longer holds the
	        // password.
	        Arrays.fill(passwd, ' ');
	        return p;
        }
    	// Console.readPassword returns null only at end of stream.
    	throw new BuildException("Error reading password: end of stream reached", getLocation());
	}
}
