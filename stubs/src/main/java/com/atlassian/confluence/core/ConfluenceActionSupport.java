// Stand-in for the host's Confluence API: the base of Confluence's actions, on Struts' ActionSupport as in the host.
package com.atlassian.confluence.core;

import com.opensymphony.xwork2.ActionSupport;

public class ConfluenceActionSupport extends ActionSupport {
}
