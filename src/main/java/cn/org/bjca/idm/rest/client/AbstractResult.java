package cn.org.bjca.idm.rest.client;

/**
 * Base class of the server's replies: holds the reply's message and state.
 */
public abstract class AbstractResult {

    private String message;

    private String state;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{message=" + message + ", state=" + state + "}";
    }
}
