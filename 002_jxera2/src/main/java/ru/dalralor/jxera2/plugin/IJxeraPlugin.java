package ru.dalralor.jxera2.plugin;

/**
 * A plugin the server offers to the phone client. The built-in ones and each JxeraPlugin class
 * of the jars in plugins/ implement it.
 */
public interface IJxeraPlugin {
    String name();

    String description();

    /**
     * The HTML page the client shows for this plugin.
     */
    String ui(Object... params);

    void init();

    /**
     * Gets the whole request line, "<name>;<payload>", and replies through the task.
     */
    void onData(IJxeraServerTask task, String input);

    void onStop();

    /**
     * One client connection. Every reply is read by the client as a length and that many bytes.
     */
    interface IJxeraServerTask {
        /**
         * Writes value as 4 bytes, big-endian; writeInt(0) is an empty reply.
         */
        void writeInt(int value);

        /**
         * Writes data.length, then data.
         */
        void writeData(byte[] data);
    }
}
