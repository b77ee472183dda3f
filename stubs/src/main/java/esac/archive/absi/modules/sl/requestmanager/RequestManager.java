/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.sl.requestmanager;

import esac.archive.absi.interfaces.sl.requestmanager.IRequestManager;
import esac.archive.absi.interfaces.sl.requestmanager.cmd.IRequestManagerCommand;

/** Runs the command it was built with. */
public class RequestManager implements IRequestManager {

	private final IRequestManagerCommand command;

	public RequestManager(IRequestManagerCommand command) {
		this.command = command;
	}

	public Object process() throws Exception {
		return command.execute();
	}
}
