package to.talk.jalebi.utils;

/**
 * A generic listener: onSuccess carries the typed result, while onFailure carries only a message.
 */
public interface Callback<T> {

    void onSuccess(T response);
    void onFailure(String message);
}
