// Stand-in for the office server's personal documents ("我的文档", the document manager), part of the stand-in office server.
// Folders are kept in the store "folder" (FOLDER_ID, PARENT, GROUP_ID, NAME, USER_ID, TIME); the documents in them are
// FilePaths' "file" records uploaded to "dua" (those with a GROUP_ID; their PARENT is the folder, "-1" the root).
// document_list answers a folder's folders and documents of the user's group (or, with SEARCHTITLE, those of the group
// whose name holds it) as DOCUMENT_LIST rows {ID, PID, EXTENSION ("folder" or the file type), NAME, REALSIZE (a
// folder's time, a document's bytes), USERNAME}; document_folder_add answers the folder's list with the new one;
// document_move sets the PARENT of each listed item; document_delete removes the listed items, a folder with all it holds.
package officeserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class DocumentPaths {

	static void register(final OfficeServer s) {
		s.handlers.put("/resources/document/document_list",
				(form, user) -> list(s, user, form.get("ID"), form.get("GROUP"), form.get("SEARCHTITLE")));
		s.handlers.put("/resources/document/document_folder_add", (form, user) -> {
			Map<String, Object> f = new LinkedHashMap<String, Object>();
			f.put("FOLDER_ID", s.newId());
			f.put("PARENT", form.get("ID"));
			f.put("GROUP_ID", form.get("GROUP"));
			f.put("NAME", OfficeServer.str(form.get("NAME")).trim());
			f.put("USER_ID", OfficeServer.str(user.get("USER_ID")));
			f.put("TIME", OfficeServer.now());
			s.store("folder").add(f);
			return list(s, user, form.get("ID"), form.get("GROUP"), "");
		});
		s.handlers.put("/resources/document/document_move", (form, user) -> {
			List<String> moved = ids(form.get("SRCLIST"));
			for (Map<String, Object> r : kept(s, user, null)) {
				if (moved.contains(id(r))) {
					r.put("PARENT", form.get("TARGET"));
				}
			}
			return null;
		});
		s.handlers.put("/resources/document/document_delete", (form, user) -> {
			List<Map<String, Object>> mine = kept(s, user, null);
			List<String> gone = ids(form.get("DELETE_IDS"));
			// what a deleted folder holds goes with it, down to the last level
			for (int n = -1; n != gone.size();) {
				n = gone.size();
				for (Map<String, Object> r : mine) {
					if (gone.contains(OfficeServer.str(r.get("PARENT"))) && !gone.contains(id(r))) {
						gone.add(id(r));
					}
				}
			}
			mine.removeIf(r -> !gone.contains(id(r)));
			s.store("folder").removeAll(mine);
			s.store("file").removeAll(mine);
			return null;
		});
	}

	/** The user's folders and documents (of the group, when one is given): the folders first. */
	private static List<Map<String, Object>> kept(OfficeServer s, Map<String, Object> user, String group) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(s.store("folder"));
		list.addAll(s.store("file"));
		String me = OfficeServer.str(user.get("USER_ID"));
		list.removeIf(r -> !me.equals(r.get("USER_ID")) || OfficeServer.blank(OfficeServer.str(r.get("GROUP_ID")))
				|| group != null && !group.equals(r.get("GROUP_ID")));
		return list;
	}

	private static Map<String, Object> list(OfficeServer s, Map<String, Object> user, String id, String group, String search) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> r : kept(s, user, group)) {
			boolean folder = r.containsKey("FOLDER_ID");
			String name = OfficeServer.str(r.get(folder ? "NAME" : "FILE_NAME"));
			if (OfficeServer.blank(search) ? !OfficeServer.str(r.get("PARENT")).equals(id) : !name.contains(search.trim())) {
				continue;
			}
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("ID", id(r));
			row.put("PID", r.get("PARENT"));
			row.put("EXTENSION", folder ? "folder" : r.get("FILE_TYPE"));
			row.put("NAME", name);
			row.put("REALSIZE", folder ? r.get("TIME") : String.valueOf(((byte[]) r.get("BYTES")).length));
			row.put("USERNAME", OfficeServer.str(user.get("USER_NAME")));
			rows.add(row);
		}
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("DOCUMENT_LIST", rows);
		return d;
	}

	private static String id(Map<String, Object> r) {
		return OfficeServer.str(r.containsKey("FOLDER_ID") ? r.get("FOLDER_ID") : r.get("FILE_ID"));
	}

	/** "3,7," -> [3, 7] */
	private static List<String> ids(String joined) {
		return new ArrayList<String>(Arrays.asList(OfficeServer.str(joined).split(",")));
	}
}
