/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.common.querybean;

import java.util.List;
import java.util.stream.Collectors;

import esac.archive.absi.interfaces.common.entitymodel.EntityFunction;

/** A call of a model function; the instance itself is the key of its column in the results. */
public class FunctionItem extends ScalarItem {

	private static final long serialVersionUID = 1L;

	private final EntityFunction function;
	private final List<ScalarItem> arguments;

	public FunctionItem(EntityFunction function, List<ScalarItem> arguments) {
		this.function = function;
		this.arguments = arguments;
	}

	public EntityFunction getFunction() {
		return function;
	}

	public List<ScalarItem> getArguments() {
		return arguments;
	}

	@Override
	public String toString() {
		return function + "(" + arguments.stream().map(String::valueOf).collect(Collectors.joining(", ")) + ")";
	}
}
