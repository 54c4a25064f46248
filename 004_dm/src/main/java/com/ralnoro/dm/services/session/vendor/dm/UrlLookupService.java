/*
 * Resolves a directive name to an external URL: it looks the directive up, then asks the URL
 * generator to build the address from the directive's application name and URI.
 */
package com.ralnoro.dm.services.session.vendor.dm;

import com.ralnoro.dm.common.spring.annotations.Log;
import com.ralnoro.dm.services.session.spi.IUrlLookupService;
import com.ralnoro.svcs.config.client.UrlGeneratorInterface;
import com.ralnoro.svcs.directives.client.Directive;
import com.ralnoro.svcs.directives.client.DirectiveServiceInterface;

import java.util.List;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class UrlLookupService implements IUrlLookupService {
    
  @Log 
  protected Logger _logger ;
  
  @Autowired
  private DirectiveServiceInterface _directiveService;
  
  @Autowired 
  private UrlGeneratorInterface _urlGenerator;
  
  
  public UrlLookupService( ) {
      
  }
  
  @Override
  public String lookupUrl (String directiveName) {
     
     // Only the first of several matches is used; no match logs an error and returns null.
     List<Directive> directives=  _directiveService.find(directiveName);
     if ( directives.isEmpty()) {
        this._logger.error("No directive found for " + directiveName);
        return null;
     }
     else {
        Directive directive = directives.get(0);
        String url = this._urlGenerator.generateExternalUrl(directive.getAppName(), directive.getUri(), "");
        this._logger.info("Url generated for "+ directiveName + " is " + url);
        return url;
     }
      
  }
}
