/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.interfaces.sl.requestmanager.cmd;

/** One server operation, run by a request manager. */
public interface IRequestManagerCommand {
	Object execute() throws Exception;
}
