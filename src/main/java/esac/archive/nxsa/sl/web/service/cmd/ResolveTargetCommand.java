package esac.archive.nxsa.sl.web.service.cmd;

import esac.archive.absi.interfaces.common.model.exceptions.RemoteServiceException;
import esac.archive.absi.interfaces.sl.requestmanager.cmd.IRequestManagerCommand;
import esac.archive.absi.modules.common.querybean.geometry.coordinatesystems.EquatorialCoordinates;
import esac.archive.absi.modules.sl.targetresolver.TargetResolver;

/**
 * Encapsulate the command ResolveTargetCommand: the position of a target name (URL-encoded), RA
 * in hours and Dec in degrees, or null when the name services do not know it.
 */
public class ResolveTargetCommand implements IRequestManagerCommand {

	private final String targetName;
	private final TargetResolver.ResolverType resolverType;

	public ResolveTargetCommand(String targetName, TargetResolver.ResolverType resolverType) {
		this.targetName = targetName;
		this.resolverType = resolverType;
	}

	@Override
	public EquatorialCoordinates execute() throws RemoteServiceException {
		return new TargetResolver(resolverType).resolve(targetName);
	}
}
