/* Stand-in of the host platform for running the project here: listens to an attachment panel's uploads. */
package kd.bos.form.control.events;

public interface UploadListener {
}
