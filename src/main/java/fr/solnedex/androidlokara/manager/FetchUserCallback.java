package fr.solnedex.androidlokara.manager;

/**
 * Answer of FirestoreManager.getOrgaId.
 */
public interface FetchUserCallback {

    /**
     * @param orgaId organisation id of the signed-in user
     */
    void onSuccess(String orgaId);

    /**
     * Nobody is signed in, or the organisation id could not be read.
     */
    void onFailed();
}
