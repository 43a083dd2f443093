package kd.bos.form.control.events;

/** Stand-in of the host platform for running the project here: listens to an attachment panel's uploads. */
public interface UploadListener {
}
