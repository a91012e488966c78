// The host: plays the platform's part for the tagging plug-in. It reads an inventory, builds the
// stand-in services on the in-memory management server, creates the plug-in's classes as its bundle
// context would, opens user sessions and passes the commands typed on standard input to them.
package host;

import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.metadata.ObjectModelProvider;
import com.vmware.vise.search.SearchServiceExtensionRegistry;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.util.sidecar.SidecarUrlService;
import com.vmware.vise.vim.commons.ServiceEndpointType;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.sso.AuthSessionHelper;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vmomi.vc.VcAwareSharedHttpConfigPool;
import com.vmware.vise.vim.lookup.LookupService;
import com.vmware.vsphere.client.tagging.CategoryCreateSpec;
import com.vmware.vsphere.client.tagging.QueryClientManager;
import com.vmware.vsphere.client.tagging.TagAttachSpec;
import com.vmware.vsphere.client.tagging.TagCreateSpec;
import com.vmware.vsphere.client.tagging.TagDetachSpec;
import com.vmware.vsphere.client.tagging.TaggingSearchExtensionRegistry;
import com.vmware.vsphere.client.tagging.impl.CategoryMutationProvider;
import com.vmware.vsphere.client.tagging.impl.TagMutationProvider;
import com.vmware.vsphere.client.tagging.impl.TagServiceLocatorImpl;
import com.vmware.vsphere.client.tagging.impl.TaggingPropertyProvider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.springframework.mock.web.MockHttpSession;

import server.ManagementServer;

public class TaggingHost {
   private static final String USAGE = String.join("\n",
         "commands (a quoted \"text\" may hold spaces):",
         "  login USER | logout",
         "  category add NAME [description=TEXT] [multiple] [types=TYPE,...]",
         "  category edit CATEGORY NAME [description=TEXT] [multiple] [types=TYPE,...]",
         "  category delete CATEGORY",
         "  tag add CATEGORY NAME [description=TEXT] [attach=OBJECT,...]",
         "  tag edit TAG NAME [description=TEXT]",
         "  tag delete TAG",
         "  tag attach|detach TAG OBJECT...",
         "  tags all | tags assignable OBJECT | tags objects TAG");

   /**
    * A word, or a "quoted text" that may follow a prefix such as description=.
    */
   private static final Pattern WORD = Pattern.compile("([^\\s\"]*)\"([^\"]*)\"|\\S+");

   private final ManagementServer _server = new ManagementServer();
   private final VcAwareSharedHttpConfigPool _httpConfigPool = new VcAwareSharedHttpConfigPool();
   private final SearchServiceExtensionRegistry _searchRegistry = new SearchServiceExtensionRegistry();
   private final DataService _dataService = new DataService(_server);
   private final ObjectReferenceService _objRefService = new ObjectReferenceService();
   private final QueryClientManager _clientManager;
   private final TagServiceLocatorImpl _tagServiceLocator;
   private final CategoryMutationProvider _categoryProvider;
   private final TagMutationProvider _tagProvider;
   private final TaggingPropertyProvider _propertyProvider;

   /**
    * Starts the server group of the inventory, one object a line: TYPE ID NAME SERVER_GUID.
    * Blank lines and lines that start with # are skipped.
    */
   public TaggingHost(List<String> inventory) {
      for (String line : inventory) {
         String[] fields = line.trim().split("\\s+");
         if (!fields[0].isEmpty() && !fields[0].startsWith("#")) {
            _server.addObject(fields[0], fields[1], fields[2], fields[3]);
         }
      }
      _server.start();

      // Each server: one inventory service endpoint and one lookup registration on its own host
      List<VcService> vcServices = new ArrayList<>();
      List<ServiceRegistration.Info> registrations = new ArrayList<>();
      for (String guid : _server.getServerGuids()) {
         ServiceEndpointEx endpoint = new ServiceEndpointEx(
               "https://" + guid + ":443/invsvc/vmomi/sdk", guid, ServiceEndpointType.IS, guid);
         vcServices.add(new VcService(guid, "https://" + guid + ":443/sdk",
               SsoDomainHelper.getLocal(), new ServiceEndpointEx[] { endpoint }));
         registrations.add(new ServiceRegistration.Info(guid,
               new ServiceRegistration.ServiceType("com.vmware.cis", "vcenterserver"), "host-" + guid));
      }
      VimSessionUtil.setLinkedVcGroupRegistry(new LinkedVcGroupRegistry(new LinkedVcGroup(vcServices)));
      LookupService lookupService = new LookupService("host-" + _server.getServerGuids().get(0),
            registrations.toArray(new ServiceRegistration.Info[registrations.size()]));

      // The inventory service namespace starts out bound to the platform's own provider
      _searchRegistry.registerProvider(new ObjectModelProvider() {
         @Override
         public String toString() {
            return "inventory service provider";
         }
      }, "inventoryservice");

      // https://H:P/path becomes http://localhost:1080/external-vecs/https/H/P/path
      SidecarUrlService sidecarUrlService = (url, authority) -> URI.create(
            "http://localhost:1080/external-vecs/" + url.getScheme() + "/" + url.getHost() + "/"
                  + url.getPort() + url.getRawPath());

      _clientManager = new QueryClientManager(_httpConfigPool, sidecarUrlService);
      _tagServiceLocator = new TagServiceLocatorImpl(_clientManager, lookupService);
      _categoryProvider = new CategoryMutationProvider(_tagServiceLocator);
      _tagProvider = new TagMutationProvider(_dataService, _objRefService, _tagServiceLocator,
            sidecarUrlService);
      _propertyProvider = new TaggingPropertyProvider(_dataService, new QuerySpecBuilder(),
            _objRefService);
      new TaggingSearchExtensionRegistry(_searchRegistry);
   }

   /**
    * Reads the inventory file (the argument, else stubs/inventory.txt) and runs the commands of
    * standard input.
    */
   public static void main(String[] args) throws Exception {
      TaggingHost host = new TaggingHost(
            Files.readAllLines(Paths.get(args.length > 0 ? args[0] : "stubs/inventory.txt")));
      System.out.println("Tagging host ready; inventory service namespace served by "
            + host._searchRegistry.getProvider("inventoryservice") + ".\n" + USAGE);
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      for (String line = in.readLine(); line != null; line = in.readLine()) {
         try {
            host.execute(line, System.out);
         } catch (IndexOutOfBoundsException e) {
            System.out.println(USAGE);
         } catch (Exception e) {
            System.out.println("error: " + e.getMessage());
         }
      }
   }

   /**
    * Opens a user session and tells the plug-in's session listener.
    */
   public void login(String user) throws Exception {
      HttpSession session = new MockHttpSession();
      session.setAttribute(AuthSessionHelper.USER_ATTRIBUTE, user);
      // The platform keeps one HTTP session for each browser user. Here a login makes its new
      // session the single current one, and every later command runs against it.
      SessionUtil.setHttpSession(session);
      _tagServiceLocator.sessionStarted(new HttpSessionEvent(session), Locale.getDefault());
   }

   /**
    * Tells the plug-in's session listener that the session ends, and ends it.
    */
   public void logout() throws Exception {
      HttpSession session = SessionUtil.getHttpSession();
      if (session == null) {
         throw new IllegalStateException("not logged in");
      }
      _tagServiceLocator.sessionEnded(new HttpSessionEvent(session));
      SessionUtil.setHttpSession(null);
      session.invalidate();
   }

   /**
    * Runs one command line and prints what comes back.
    */
   public void execute(String line, PrintStream out) throws Exception {
      List<String> words = new ArrayList<>();
      Matcher matcher = WORD.matcher(line);
      while (matcher.find()) {
         words.add(matcher.group(2) != null ? matcher.group(1) + matcher.group(2) : matcher.group());
      }
      if (words.isEmpty()) {
         return;
      }
      String command = words.get(0) + (words.size() > 1 ? " " + words.get(1) : "");
      if (words.get(0).equals("login")) {
         login(words.get(1));
         out.println("logged in as " + words.get(1));
         return;
      }
      switch (command) {
         case "logout" -> {
            logout();
            out.println("logged out");
         }
         case "category add" -> print(_categoryProvider.add(categorySpec(words, 2)), out);
         case "category edit" ->
               print(_categoryProvider.apply(find(words.get(2)), categorySpec(words, 3)), out);
         case "category delete" -> print(_categoryProvider.remove(find(words.get(2)), null), out);
         case "tag add" -> {
            TagCreateSpec spec = tagSpec(words, 3);
            spec.categoryMoRef = find(words.get(2));
            String attach = options(words, 4).get("attach");
            if (attach != null) {
               spec.attachSpec = new TagAttachSpec();
               spec.attachSpec.resources = find(Arrays.asList(attach.split(",")));
            }
            print(_tagProvider.add(spec), out);
         }
         case "tag edit" -> print(_tagProvider.apply(find(words.get(2)), tagSpec(words, 3)), out);
         case "tag delete" -> print(_tagProvider.remove(find(words.get(2)), null), out);
         case "tag attach" -> {
            TagAttachSpec spec = new TagAttachSpec();
            spec.resources = find(words.subList(3, words.size()));
            print(_tagProvider.apply(find(words.get(2)), spec), out);
         }
         case "tag detach" -> {
            TagDetachSpec spec = new TagDetachSpec();
            spec.resources = find(words.subList(3, words.size()));
            print(_tagProvider.apply(find(words.get(2)), spec), out);
         }
         case "tags all" -> printRows(_propertyProvider.getAllTags(null), out);
         case "tags assignable" -> printRows(
               (List<?>) _propertyProvider.getAssignableTagsForTarget(find(words.get(2))), out);
         case "tags objects" -> {
            for (ResultItem item : _propertyProvider.getEntityObjects(find(words.get(2))).items) {
               StringBuilder row = new StringBuilder(String.valueOf(item.resourceObject));
               for (PropertyValue value : item.properties) {
                  row.append(" ").append(value.propertyName).append("=").append(value.value);
               }
               out.println(row);
            }
         }
         default -> out.println(USAGE);
      }
   }

   /**
    * NAME at index, then the options description=, multiple and types=.
    */
   private static CategoryCreateSpec categorySpec(List<String> words, int index) {
      Map<String, String> options = options(words, index + 1);
      CategoryCreateSpec spec = new CategoryCreateSpec();
      spec.categoryName = words.get(index);
      spec.categoryDescription = options.get("description");
      spec.multipleCardinality = options.containsKey("multiple");
      spec.associableEntityTypes = options.containsKey("types") ? options.get("types").split(",") : null;
      return spec;
   }

   /**
    * NAME at index, then the option description=.
    */
   private static TagCreateSpec tagSpec(List<String> words, int index) {
      TagCreateSpec spec = new TagCreateSpec();
      spec.tagName = words.get(index);
      spec.tagDescription = options(words, index + 1).get("description");
      return spec;
   }

   /**
    * The words from index on: KEY=VALUE, or a flag that maps to "".
    */
   private static Map<String, String> options(List<String> words, int index) {
      Map<String, String> options = new HashMap<>();
      for (String word : words.subList(Math.min(index, words.size()), words.size())) {
         int mark = word.indexOf('=');
         options.put(mark < 0 ? word : word.substring(0, mark), mark < 0 ? "" : word.substring(mark + 1));
      }
      return options;
   }

   /**
    * The object that the server knows by this id; an unknown id stops the command.
    */
   private ManagedObjectReference find(String id) {
      ManagedObjectReference ref = _server.find(id);
      if (ref == null) {
         throw new IllegalArgumentException("unknown object " + id);
      }
      return ref;
   }

   private ManagedObjectReference[] find(List<String> ids) {
      return ids.stream().map(this::find).toArray(ManagedObjectReference[]::new);
   }

   private static void print(OperationResult result, PrintStream out) {
      StringBuilder line = new StringBuilder("entity=" + result.entity);
      if (result.result != null) {
         line.append(" result=").append(result.result);
      }
      if (result.effect != null) {
         line.append(" affected=").append(Arrays.toString(result.effect.affectedEntites));
      }
      if (result.error != null) {
         line.append(" error=").append(result.error.getClass().getSimpleName()).append(": ")
               .append(result.error.getMessage());
      }
      out.println(line);
   }

   private static void printRows(List<?> rows, PrintStream out) {
      for (Object row : rows) {
         out.println(new TreeMap<>((Map<?, ?>) row));
      }
   }

   public ManagementServer getServer() {
      return _server;
   }

   public VcAwareSharedHttpConfigPool getHttpConfigPool() {
      return _httpConfigPool;
   }

   public SearchServiceExtensionRegistry getSearchRegistry() {
      return _searchRegistry;
   }

   public DataService getDataService() {
      return _dataService;
   }

   public QueryClientManager getClientManager() {
      return _clientManager;
   }

   public TagServiceLocatorImpl getTagServiceLocator() {
      return _tagServiceLocator;
   }

   public CategoryMutationProvider getCategoryProvider() {
      return _categoryProvider;
   }

   public TagMutationProvider getTagProvider() {
      return _tagProvider;
   }

   public TaggingPropertyProvider getPropertyProvider() {
      return _propertyProvider;
   }
}
