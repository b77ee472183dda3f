/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.cl.aio.interfaces;

/** A view that writes its answer to the client. */
public interface CredentialsErrorDisplayInterface {
}
