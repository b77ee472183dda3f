/*
 * Runs a caller-supplied query for a user and then, for every row of its result, builds a
 * follow-up query and runs it through the same query manager with the same user. execute drives
 * the loop and getTumbnailsSubQuery builds each follow-up from one row's attributes. Only the size
 * of each follow-up result is logged, and the caller receives the first query's result bean.
 */
package esac.archive.nxsa.sl.web.service.cmd;

import esac.archive.absi.interfaces.common.model.exceptions.AuthorizationException;
import esac.archive.absi.interfaces.common.model.exceptions.RemoteServiceException;
import esac.archive.absi.interfaces.common.resultbean.IResultBean;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.interfaces.sl.requestmanager.cmd.IRequestManagerCommand;
import esac.archive.absi.modules.common.querybean.QueryBean;
import esac.archive.absi.modules.common.resultbean.ResultBeanItem;
import esac.archive.nxsa.ifsd.model.actions.IQueryManagerNxsa;

import java.rmi.RemoteException;

import org.apache.log4j.Logger;

public class GetSourcesPlusTumbnailsCommand implements IRequestManagerCommand {

	
	/**
	 * Set once by the constructor and used for both the main query and every follow-up query in
	 * execute.
	 */
	protected IQueryManagerNxsa queryManager;
	protected QueryBean query;
	protected UserTO user;
    
	private static Logger logger = Logger.getLogger(GetSourcesPlusTumbnailsCommand.class);
	
	public GetSourcesPlusTumbnailsCommand(IQueryManagerNxsa queryManager, QueryBean query, UserTO user){
		this.queryManager = queryManager;
		this.query = query;
		this.user = user;
	}


	@Override
	public Object execute() throws AuthorizationException, RemoteException,
			RemoteServiceException {
		
		IResultBean result = queryManager.doExecuteQuery(query, user);
		
		// Makes one extra query per row, so n rows cost n+1 calls to doExecuteQuery; an empty
		// result makes no extra calls.
		for(int i=0; i < result.getResultBeanItems().size(); i++){
			ResultBeanItem item = (ResultBeanItem) result.getResultBeanItems().get(i);
			
			QueryBean subquery = getTumbnailsSubQuery(item);
			
			logger.info("Getting thumbnails " + subquery.toString());
			IResultBean thumbnailsResult = queryManager.doExecuteQuery(subquery, user);
			
			logger.info("Number of returned thumbnails " + thumbnailsResult.size());
			
		}
		
		return result;
	}

	private QueryBean getTumbnailsSubQuery(ResultBeanItem item) {
		QueryBean query = new QueryBean();
		
		//Search for sourceOid column
		Long sourceOid = null;
		// Takes the first attribute key whose text ends in "oid" in any letter case, e.g.
		// SOURCE_OID; its value must be a Long or the cast throws.
		for(Object key : item.getAttributes().keySet() ){
			
			if(key.toString().toLowerCase().endsWith("oid")){
				sourceOid = (Long) item.getAttributes().get(key);
				break;
			}
		}
		
		return query;
	}

}
