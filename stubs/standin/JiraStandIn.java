// Stands in for a Jira server: its REST API v2 on 127.0.0.1, issues kept in memory.
package standin;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.joda.time.DateTime;

public class JiraStandIn implements HttpHandler
{
    private static final String API = "/rest/api/2/";
    private static final String RESOLUTION_FIELD = "resolution:{required:true,name:'Resolution',schema:{type:'resolution'}}";
    // id, name, the status it leads to, the statuses that offer it, its fields
    private static final String[][] TRANSITIONS = {
            {"4", "Start Progress", "3", "1", ""},
            {"5", "Resolve Issue", "5", "1 3", RESOLUTION_FIELD + ",assignee:{name:'Assignee',schema:{type:'user'}}"
                    + ",fixVersions:{name:'Fix Version/s',schema:{type:'array'}}"
                    + ",customfield_10000:{name:'Notes',schema:{type:'option'}}"},
            {"2", "Close Issue", "6", "1 3 5", RESOLUTION_FIELD},
            {"3", "Reopen Issue", "1", "5 6", ""}};

    private static class Refusal extends Exception
    {
        private final int status;
        private final String field;

        Refusal(int status, String field, String message)
        {
            super(message);
            this.status = status;
            this.field = field;
        }
    }

    private final HttpServer server;
    private final String baseUrl;
    private final JSONArray issueTypes;
    private final JSONArray statuses;
    private final JSONArray resolutions;
    private final Map<String, JSONObject> issues = Maps.newLinkedHashMap();
    private final Map<String, JSONObject> projects = Maps.newHashMap();
    private final Multiset<String> projectIssueCounts = HashMultiset.create();
    private final Map<String, JSONObject> versions = Maps.newHashMap();
    private int nextId = 10000;

    public JiraStandIn(int port) throws IOException, JSONException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + getPort();
        String icons = baseUrl + "/images/icons/";
        issueTypes = new JSONArray(("[{id:'1',name:'Bug',iconUrl:'@bug.png',subtask:false},{id:'3',name:'Task',iconUrl:'@task.png',"
                + "subtask:false},{id:'5',name:'Sub-task',iconUrl:'@subtask.png',subtask:true}]").replace("@", icons));
        statuses = new JSONArray(("[{id:'1',name:'Open',iconUrl:'@open.png'},{id:'3',name:'In Progress',iconUrl:'@inprogress.png'},"
                + "{id:'5',name:'Resolved',iconUrl:'@resolved.png'},{id:'6',name:'Closed',iconUrl:'@closed.png'}]").replace("@", icons));
        resolutions = new JSONArray("[{id:'1',name:'Fixed'},{id:'2',name:\"Won't Fix\"}]");
        server.createContext("/", this);
        server.start();
    }

    public static void main(String[] args) throws Exception
    {
        System.out.println("Jira stand-in at " + new JiraStandIn(Integer.parseInt(args[0])).baseUrl);
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        int status;
        String answer;
        try
        {
            Object json = answer(exchange);
            status = json == null ? 204 : exchange.getRequestMethod().equals("POST") ? 201 : 200;
            answer = json == null ? "" : json.toString();
        }
        catch (Refusal e)
        {
            status = e.status;
            answer = error(e.field, e.getMessage());
        }
        catch (Exception e)
        {
            status = 400;
            answer = error(null, e.toString());
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Object answer(HttpExchange exchange) throws Exception
    {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (!path.startsWith(API))
        {
            throw new Refusal(404, null, "No resource at " + path);
        }
        if (method.equals("GET") && path.equals(API + "serverInfo"))
        {
            // Fixed version and build number, without the other serverInfo fields Jira returns,
            // such as baseUrl and serverTitle.
            return new JSONObject().put("version", "8.0.0").put("buildNumber", 800000);
        }
        String user = getUser(exchange);
        if (user == null)
        {
            throw new Refusal(401, null, "Authentication required.");
        }
        String[] parts = path.substring(API.length()).split("/");
        String route = method + " " + parts[0] + (parts.length > 2 ? "/" + parts[2] : parts.length > 1 ? "/" : "");
        JSONObject body = method.equals("POST") ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
        switch (route)
        {
            case "GET resolution": return resolutions;
            case "GET status": return statuses;
            case "GET issuetype": return issueTypes;
            case "POST issue": return create(body.getJSONObject("fields"), user);
        }
        JSONObject issue = parts.length > 1 ? findIssue(parts[1]) : null;
        if (issue == null)
        {
            throw new Refusal(404, null, "Issue Does Not Exist");
        }
        JSONObject fields = issue.getJSONObject("fields");
        switch (route)
        {
            case "GET issue/":
                // Only expand=operations is read here, and the fields parameter and other expands
                // are ignored, while Jira honours them.
                return Strings.nullToEmpty(getParameter(exchange, "expand")).contains("operations") ? withOperations(issue) : issue;
            case "DELETE issue/":
                delete(issue, "true".equals(getParameter(exchange, "deleteSubtasks")));
                return null;
            case "GET issue/transitions":
                return new JSONObject().put("transitions", getOffered(fields));
            case "POST issue/transitions":
                transition(issue, body);
                return null;
            case "POST issue/comment":
                return add(fields.getJSONObject("comment").getJSONArray("comments"), body.put("author", toUser(user)));
            case "POST issue/worklog":
                // adjustEstimate and newEstimate are only stored on the worklog and change no
                // estimate, and timeSpent isn't required, while Jira applies them to the issue's
                // time tracking and refuses a worklog without a time spent.
                return add(fields.getJSONObject("worklog").getJSONArray("worklogs"), body.put("author", toUser(user))
                        .put("adjustEstimate", getParameter(exchange, "adjustEstimate"))
                        .put("newEstimate", getParameter(exchange, "newEstimate")));
        }
        throw new Refusal(404, null, "No resource at " + path);
    }

    private JSONObject create(JSONObject input, String user) throws Exception
    {
        if (input.optString("summary").isEmpty())
        {
            throw new Refusal(400, "summary", "You must specify a summary of the issue.");
        }
        JSONObject type = findById(issueTypes, input.getJSONObject("issuetype").optString("id"));
        if (type == null)
        {
            throw new Refusal(400, "issuetype", "The issue type selected is invalid.");
        }
        JSONObject parent = input.has("parent") ? findIssue(input.getJSONObject("parent").optString("id")) : null;
        if (type.getBoolean("subtask") != (parent != null) || parent != null && parent.getJSONObject("fields").has("parent"))
        {
            throw new Refusal(400, "parent", "A sub-task needs a top-level parent issue, and only a sub-task takes one.");
        }
        String projectKey = input.getJSONObject("project").getString("key");
        // An unknown project key creates the project here, where Jira refuses the issue with a 400
        // on the project field.
        if (!projects.containsKey(projectKey))
        {
            projects.put(projectKey, new JSONObject().put("id", String.valueOf(nextId++)).put("key", projectKey));
        }
        projectIssueCounts.add(projectKey);
        String id = String.valueOf(nextId++);
        String key = projectKey + "-" + projectIssueCounts.count(projectKey);
        String now = new DateTime().toString();
        JSONObject fields = new JSONObject().put("assignee", JSONObject.NULL)
                .put("versions", new JSONArray()).put("fixVersions", new JSONArray());
        for (String name : getKeys(input))
        {
            fields.put(name, toValue(projectKey, name, input.get(name)));
        }
        fields.put("project", projects.get(projectKey)).put("issuetype", type).put("status", statuses.getJSONObject(0))
                .put("resolution", JSONObject.NULL).put("reporter", toUser(user)).put("created", now).put("updated", now)
                .put("comment", new JSONObject().put("comments", new JSONArray()))
                .put("worklog", new JSONObject().put("worklogs", new JSONArray()));
        if (parent != null)
        {
            fields.put("parent", new JSONObject().put("id", parent.getString("id")).put("key", parent.getString("key")));
        }
        JSONObject reference = new JSONObject().put("id", id).put("key", key).put("self", baseUrl + API + "issue/" + id);
        issues.put(key, new JSONObject(reference.toString()).put("fields", fields));
        return reference;
    }

    private void delete(JSONObject issue, boolean deleteSubtasks) throws Exception
    {
        List<String> subtasks = Lists.newArrayList();
        for (JSONObject other : issues.values())
        {
            JSONObject parent = other.getJSONObject("fields").optJSONObject("parent");
            if (parent != null && parent.getString("id").equals(issue.getString("id")))
            {
                subtasks.add(other.getString("key"));
            }
        }
        if (!subtasks.isEmpty() && !deleteSubtasks)
        {
            throw new Refusal(400, null, "The issue has subtasks: delete them too with deleteSubtasks=true.");
        }
        issues.keySet().removeAll(subtasks);
        issues.remove(issue.getString("key"));
    }

    private void transition(JSONObject issue, JSONObject body) throws Exception
    {
        JSONObject fields = new JSONObject(issue.getJSONObject("fields").toString());
        String id = body.getJSONObject("transition").getString("id");
        JSONObject transition = findById(getOffered(fields), id);
        if (transition == null)
        {
            throw new Refusal(400, "transition", "Transition id '" + id + "' is not valid for this issue.");
        }
        JSONObject given = body.has("fields") ? body.getJSONObject("fields") : new JSONObject();
        JSONObject transitionFields = transition.getJSONObject("fields");
        for (String name : getKeys(transitionFields))
        {
            if (transitionFields.getJSONObject(name).optBoolean("required") && given.isNull(name))
            {
                throw new Refusal(400, name, transitionFields.getJSONObject(name).getString("name") + " is required.");
            }
        }
        // Every given field is applied on any transition, while Jira refuses fields that aren't on
        // the transition's screen.
        for (String name : getKeys(given))
        {
            fields.put(name, toValue(fields.getJSONObject("project").getString("key"), name, given.get(name)));
        }
        fields.put("status", transition.getJSONObject("to")).put("updated", new DateTime().toString());
        if (id.equals("3"))
        {
            fields.put("resolution", JSONObject.NULL);
        }
        issue.put("fields", fields);
    }

    private JSONArray getOffered(JSONObject fields) throws JSONException
    {
        String status = fields.getJSONObject("status").getString("id");
        JSONArray offered = new JSONArray();
        // Every project and issue type shares this one fixed workflow, whereas Jira takes the
        // workflow from the project's scheme.
        for (String[] transition : TRANSITIONS)
        {
            if (Arrays.asList(transition[3].split(" ")).contains(status))
            {
                offered.put(new JSONObject().put("id", transition[0]).put("name", transition[1])
                        .put("to", findById(statuses, transition[2])).put("fields", new JSONObject("{" + transition[4] + "}")));
            }
        }
        return offered;
    }

    private Object toValue(String projectKey, String field, Object input) throws Exception
    {
        if (input == JSONObject.NULL)
        {
            return input;
        }
        switch (field)
        {
            case "resolution":
                JSONObject resolution = findById(resolutions, ((JSONObject) input).optString("id"));
                if (resolution == null)
                {
                    throw new Refusal(400, "resolution", "The resolution '" + input + "' is not valid.");
                }
                return resolution;
            case "assignee":
                // Any name becomes a user here, with a made-up e-mail address, while Jira refuses
                // an assignee it doesn't know.
                return toUser(((JSONObject) input).getString("name"));
            case "versions":
            case "fixVersions":
                JSONArray names = (JSONArray) input;
                JSONArray projectVersions = new JSONArray();
                for (int i = 0; i < names.length(); i++)
                {
                    String name = names.getJSONObject(i).getString("name");
                    // An unknown version name is created for the project here, while Jira refuses
                    // version names the project doesn't have.
                    if (!versions.containsKey(projectKey + "/" + name))
                    {
                        versions.put(projectKey + "/" + name, new JSONObject().put("id", String.valueOf(nextId++)).put("name", name));
                    }
                    projectVersions.put(versions.get(projectKey + "/" + name));
                }
                return projectVersions;
            default:
                return input;
        }
    }

    private JSONObject withOperations(JSONObject issue) throws JSONException
    {
        // Only a log-work link is offered, and only outside the Closed status, while Jira's
        // operations carry many more link groups and links.
        JSONArray links = new JSONArray();
        if (!issue.getJSONObject("fields").getJSONObject("status").getString("id").equals("6"))
        {
            links.put(new JSONObject().put("id", "log-work"));
        }
        return new JSONObject(issue.toString())
                .put("operations", new JSONObject().put("linkGroups", new JSONArray().put(new JSONObject().put("links", links))));
    }

    private JSONObject add(JSONArray entries, JSONObject entry) throws JSONException
    {
        entries.put(entry.put("id", String.valueOf(nextId++)).put("created", new DateTime().toString()));
        return entry;
    }

    private JSONObject findIssue(String idOrKey) throws JSONException
    {
        for (JSONObject issue : issues.values())
        {
            if (issue.getString("id").equals(idOrKey) || issue.getString("key").equals(idOrKey))
            {
                return issue;
            }
        }
        return null;
    }

    private static JSONObject findById(JSONArray entities, String id)
    {
        for (int i = 0; i < entities.length(); i++)
        {
            if (entities.optJSONObject(i).optString("id").equals(id))
            {
                return entities.optJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject toUser(String name) throws JSONException
    {
        return new JSONObject().put("name", name).put("displayName", name).put("emailAddress", name + "@example.com");
    }

    private static String getUser(HttpExchange exchange)
    {
        String authorization = Strings.nullToEmpty(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!authorization.startsWith("Basic "))
        {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        // Any non-empty user name is accepted and the password is never read, whereas Jira checks
        // the credentials and answers 401 when they fail.
        return Strings.emptyToNull(credentials.split(":", -1)[0]);
    }

    private static String getParameter(HttpExchange exchange, String name)
    {
        Matcher matcher = Pattern.compile("(?:^|&)" + name + "=([^&]*)").matcher(Strings.nullToEmpty(exchange.getRequestURI().getRawQuery()));
        return matcher.find() ? URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8) : null;
    }

    @SuppressWarnings("unchecked")
    private static List<String> getKeys(JSONObject json)
    {
        return Lists.newArrayList((Iterator<String>) json.keys());
    }

    private static String error(String field, String message)
    {
        String quoted = JSONObject.quote(message);
        return field == null ? "{\"errorMessages\":[" + quoted + "],\"errors\":{}}"
                : "{\"errorMessages\":[],\"errors\":{" + JSONObject.quote(field) + ":" + quoted + "}}";
    }
}
