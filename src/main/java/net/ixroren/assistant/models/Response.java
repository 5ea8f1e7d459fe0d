/*
 * Public fields named as in the JSON mirror its nesting, one nested object per class; expires_at
 * and destroy_at stay unparsed strings.
 */
package net.ixroren.assistant.models;

/**
 * Reply of GET server/{id}, in the API's JSON names.
 */
public class Response {
    public Server server;

    public static class Server {
        public int id;
        public String name;
        public String expires_at;
        public boolean hibernate;
        public Plan plan;
        public Type type;
        public Variant variant;
        public Node node;
    }

    public static class Plan {
        public String name;
        public int max_memory;
        public int cpu_quota;
        public int cpu_share;
    }

    public static class Type {
        public String label;
    }

    public static class Variant {
        public String name;
        public String tag;
        public Version version;
    }

    public static class Version {
        public String name;
    }

    public static class Node {
        /**
         * May be null; MainTest's records send null unless a destroy time is given.
         */
        public String destroy_at;
    }
}
