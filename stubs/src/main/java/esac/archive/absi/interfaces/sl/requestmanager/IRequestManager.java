/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.interfaces.sl.requestmanager;

/** Runs a command and returns its result. */
public interface IRequestManager {
	Object process() throws Exception;
}
