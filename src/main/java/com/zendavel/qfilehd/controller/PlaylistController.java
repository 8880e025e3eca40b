/*
 * Talks to the media server's playlist API over HTTP to list playlists, albums, artists and songs,
 * and keeps a playlist named "Recently Play List" filled with played songs. Every request builds a
 * URL from the session's host and sid, fetches it through ListController.getRequest, and parses
 * the XML reply with DOM, taking one record per "data" element. The id of the recently played
 * playlist is cached in SystemConfig.CURRENTLY_PLAYED_PLAYLIST_ID, where an empty string means not
 * yet known. getCurrentlyPlayedListID and addCurrentlyPlayedList fill that cache and
 * deleteCurrentlyPlayedList empties it. The list methods return null rather than an empty list on
 * failure or when the reply has no records.
 */
package com.zendavel.qfilehd.controller;

import com.zendavel.common.util.XMLParsingUtil;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.common.SystemConfig;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.PlayListItem;
import com.zendavel.qfilehd.common.component.Session;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PlaylistController {

	/**
	 * Each mode prefix ends with its parameter name and "=", so getPlaylistItems appends the key
	 * directly after it. With the album prefix and the album "A B", the query gets
	 * "mode=album&album=A+B".
	 */
	private static String PLAYLIST_ITEM_MODE_ALL = "playlist&pl_id=";
	private static String PLAYLIST_ITEM_MODE_ALBUM = "album&album=";
	private static String PLAYLIST_ITEM_MODE_ARTIST = "artist&artist=";

	/**
	 * Resolves the id through the cache or a server lookup, then clears the cache only when the
	 * delete call reports success, so a failed delete leaves the cached id in place.
	 */
	public static boolean deleteCurrentlyPlayedList(Session user) {
		boolean result = false;
		String playlistID = getCurrentlyPlayedListID(user);
		if (playlistID != null) {
			result = PlaylistController.delCurrentlyPlayedList(user, playlistID);
			if (result) {
				SystemConfig.CURRENTLY_PLAYED_PLAYLIST_ID = "";
			}
		}
		return result;
	}

	/**
	 * When the cache is empty, this scans all playlists and returns the first whose name matches
	 * exactly, caching its id. It returns null, and caches nothing, when the list fetch fails or
	 * no playlist matches.
	 */
	public static String getCurrentlyPlayedListID(Session user) {
		String playListID = null;
		if (SystemConfig.CURRENTLY_PLAYED_PLAYLIST_ID.equals("")) {
			ArrayList<PlayListItem> playlists = PlaylistController.getAllPlaylist(user);						
			if (playlists == null) {
				return null;
			}
			for (PlayListItem playlist : playlists) {
				if (playlist.getPlaylistName().equals("Recently Play List")) {
					playListID = playlist.getPlaylistID();
					SystemConfig.CURRENTLY_PLAYED_PLAYLIST_ID = playListID;
					return playListID;
				}
			}
		} else {
			playListID = SystemConfig.CURRENTLY_PLAYED_PLAYLIST_ID;
		}
		return playListID;
	}

	/**
	 * Success here means only that building and sending the request did not throw; the reply body
	 * is printed but never checked.
	 */
	public static boolean delCurrentlyPlayedList(Session user,
			String playListID) {
		boolean result = false;
		try {
			String destUrl = "http://" + user.getServerHost()
					+ "/MSV2/api/manage_api.php";
			destUrl = destUrl + "?sid=" + user.getSid()
					+ "&act=playlist&do=del&pl_id=" + playListID + "&from="
					+ "gphone";
			String response = ListController.getRequest(destUrl, user);
			System.out.println("response:\n" + response);

			result = true;
		} catch (Exception e) {
			DebugLog.log(e);
			result = false;
		}
		return result;
	}

	/**
	 * Unlike getCurrentlyPlayedListID, this lookup does not stop at the first match, so the last
	 * matching playlist wins, and the id it finds is not cached. If nothing matches, the id stays
	 * empty and the items request goes out with an empty pl_id.
	 */
	public static int getNumberofCurrentlyPlayedList(Session user) {
		String playListID = SystemConfig.CURRENTLY_PLAYED_PLAYLIST_ID;
		if (playListID.equals("")) {
			ArrayList<PlayListItem> playlists = PlaylistController.getAllPlaylist(user);						
			if (playlists == null) {
				return 0;
			}
			for (PlayListItem playlist : playlists) {
				if (playlist.getPlaylistName().equals("Recently Play List")) {
					playListID = playlist.getPlaylistID();					
				}
			}
		}

		ArrayList<FileItem> playedSongList = PlaylistController.getAllPlaylistItems(user, playListID);
		
		if (playedSongList == null) {
			return 0;
		}
		// A first item with an empty title is treated as an empty playlist and counted as 0.
		if (playedSongList.size() > 0) {
			if (playedSongList.get(0).getTitle().equals("")) {
				return 0;
			}
		}

		return playedSongList.size();
	}

	/**
	 * Saves the played song at the front of the recently played playlist, or creates that playlist
	 * when its id cannot be found. It returns false only when the reply cannot be parsed; any
	 * other exception is logged and the method still returns true.
	 */
	public static boolean addCurrentlyPlayedList(Session user, FileItem playedSong) {
		String playListID = SystemConfig.CURRENTLY_PLAYED_PLAYLIST_ID;
		try {
			
			if (playListID.equals("")) {
				ArrayList<PlayListItem> playlists = PlaylistController.getAllPlaylist(user);						
				// A failed lookup becomes an empty list, so the loop is skipped, the id stays
				// empty and the create branch below runs.
				if (playlists == null) {
					playlists = new ArrayList<PlayListItem>();
				}
				for (PlayListItem playlist : playlists) {
					if (playlist.getPlaylistName().equals("Recently Play List")) {
						playListID = playlist.getPlaylistID();					
					}
				}
			}
			
			String destUrl = "http://" + user.getServerHost() + "/MSV2/api/manage_api.php";
			if (!playListID.equals("")) {
				
				ArrayList<FileItem> playedSongList = PlaylistController.getAllPlaylistItems(user, playListID);
				if (playedSongList == null) {
					playedSongList = new ArrayList<FileItem>();
				}

				// Builds ",path1,path2" from the existing items, leaving out every entry equal to
				// the played song so it is not listed twice. For example, existing a, b, c with b
				// played gives item_path=b,a,c, which moves b to the front. Each path is
				// URL-encoded, so a comma inside a path becomes %2C and only the joining commas
				// stay literal.
				String addPlayedSong = "";
				for (FileItem songItem : playedSongList) {
					// Matching uses the raw server path from getOriginalPath, not the download
					// URL, so the same song is recognised whatever session built its URL.
					if (!songItem.getOriginalPath().equals(playedSong.getOriginalPath()))
						addPlayedSong = addPlayedSong + "," + URLEncoder.encode(songItem.getOriginalPath(), "UTF-8");
				}				

				destUrl = destUrl + "?sid=" + user.getSid() + "&act=playlist&do=save" + "&pl_id=" + playListID
						+ "&playlist_name=" + URLEncoder.encode("Recently Play List", "UTF-8") 
						+ "&item_path=" + URLEncoder.encode(playedSong.getOriginalPath(), "UTF-8")
						+ addPlayedSong + "&from=" + "gphone";

			} else {
				// Without a known id, the do=add request creates the playlist holding only the
				// played song; the new id comes back in the reply and is picked up below.
				destUrl = destUrl + "?sid=" + user.getSid() + "&act=playlist&do=add" + "&playlist_name=" 
						+ URLEncoder.encode("Recently Play List",
						"UTF-8") + "&item_path="
						+ URLEncoder.encode(playedSong.getOriginalPath(), "UTF-8") + "&from="
						+ "gphone";
			}

			// the query string carries the session id, so only the address part is printed
			System.out.println("destUrl:" + destUrl.substring(0, destUrl.indexOf("?")));
			
			String response = ListController.getRequest(destUrl, user);
			if (response != null) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				try {
					DocumentBuilder builder = factory.newDocumentBuilder();
					InputSource inStream = new InputSource();
					inStream.setCharacterStream(new StringReader(response));
					org.w3c.dom.Document doc = builder.parse(inStream);
					NodeList nodeLst = doc.getElementsByTagName("QDocRoot");

					String status = "";
					String playlistID = "";
					
					if (nodeLst.getLength() > 0) {
						for (int s = 0; s < nodeLst.getLength(); s++) {
							if (nodeLst.item(s).getNodeType() == Node.ELEMENT_NODE) {
								NodeList nodeBValueList = (nodeLst.item(s)).getChildNodes();
								status = XMLParsingUtil.getNodeValuebyName(nodeBValueList, "status");
								playlistID = XMLParsingUtil.getNodeValuebyName(nodeBValueList, "pl_id");
								
								// The reply's pl_id is stored only when its status is "1" and the
								// cache is still empty, so a cached id is never replaced here.
								if (status.equals("1") && (SystemConfig.CURRENTLY_PLAYED_PLAYLIST_ID.equals(""))) {
									SystemConfig.CURRENTLY_PLAYED_PLAYLIST_ID = playlistID;
								}
							}
						}
					}
				} catch (ParserConfigurationException e) {
					DebugLog.log(e);
					return false;
				} catch (SAXException e) {
					DebugLog.log(e);
					return false;
				} catch (IOException e) {
					DebugLog.log(e);
					return false;
				}
			}

		} catch (Exception e) {
			DebugLog.log(e);
		}
		return true;

	}

	/**
	 * Requests mode=playlist and turns each data element's pl_id and name into a PlayListItem. It
	 * returns null for a null reply, a reply without data elements, or any exception, so callers
	 * must read null as unknown rather than empty.
	 */
	public static ArrayList<PlayListItem> getAllPlaylist(Session user) {
		ArrayList<PlayListItem> playlistList = new ArrayList<PlayListItem>();
		try {
			String destUrl = "http://" + user.getServerHost()
					+ "/MSV2/api/get_list_api.php";
			destUrl = destUrl + "?sid=" + user.getSid()
					+ "&type=audio&mode=playlist" + "&from="
					+ "gphone";
			String response = ListController.getRequest(destUrl, user);

			if (response != null) {
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();

				DocumentBuilder builder = factory.newDocumentBuilder();
				InputSource inStream = new InputSource();
				inStream.setCharacterStream(new StringReader(response));
				Document doc = builder.parse(inStream);
				// Records are taken from the "data" elements in document order, so the returned
				// list keeps the server's order.
				NodeList nodeLst = doc.getElementsByTagName("data");
				String playlistID = "";
				String playlistName = "";
				if (nodeLst.getLength() > 0) {
					for (int s = 0; s < nodeLst.getLength(); s++) {
						if (nodeLst.item(s).getNodeType() == Node.ELEMENT_NODE) {
							NodeList nodeBValueList = (nodeLst.item(s))
									.getChildNodes();
							playlistID = XMLParsingUtil.getNodeValuebyName(nodeBValueList,
									"pl_id");
							playlistName = XMLParsingUtil.getNodeValuebyName(nodeBValueList,
									"name");
							playlistList.add(new PlayListItem(playlistID,
									playlistName));
						}
					}
					return playlistList;
				}

			}
		} catch (ParserConfigurationException e) {
			DebugLog.log(e);
			return null;
		} catch (SAXException e) {
			DebugLog.log(e);
			return null;
		} catch (IOException e) {
			DebugLog.log(e);
			return null;
		} catch (Exception e) {
			DebugLog.log(e);
			return null;
		}
		return null;
	}

	/**
	 * Uses the same request shape with mode=album. Each item carries the album name and an empty
	 * id, because no id is read from the reply.
	 */
	public static ArrayList<PlayListItem> getAlbumPlaylist(Session user) {
		ArrayList<PlayListItem> playlistList = new ArrayList<PlayListItem>();
		try {
			String destUrl = "http://" + user.getServerHost()
					+ "/MSV2/api/get_list_api.php";

			destUrl = destUrl + "?sid=" + user.getSid()
					+ "&type=audio&mode=album" + "&from="
					+ "gphone";
			String response = ListController.getRequest(destUrl, user);

			if (response != null) {
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();

				DocumentBuilder builder = factory.newDocumentBuilder();
				InputSource inStream = new InputSource();
				inStream.setCharacterStream(new StringReader(response));
				Document doc = builder.parse(inStream);
				NodeList nodeLst = doc.getElementsByTagName("data");

				String playlistID = "";
				String playlistName = "";
				if (nodeLst.getLength() > 0) {
					for (int s = 0; s < nodeLst.getLength(); s++) {
						if (nodeLst.item(s).getNodeType() == Node.ELEMENT_NODE) {
							NodeList nodeBValueList = (nodeLst.item(s))
									.getChildNodes();
							playlistName = XMLParsingUtil.getNodeValuebyName(nodeBValueList,
									"album");
							playlistList.add(new PlayListItem(playlistID,
									playlistName));
						}
					}
					return playlistList;
				}
			}
		} catch (ParserConfigurationException e) {
			DebugLog.log(e);
			return null;
		} catch (SAXException e) {
			DebugLog.log(e);
			return null;
		} catch (IOException e) {
			DebugLog.log(e);
			return null;
		} catch (Exception e) {
			DebugLog.log(e);
			return null;
		}
		return null;
	}

	/**
	 * Works like getAlbumPlaylist with mode=artist; each item holds the artist name and an
	 * always-empty id.
	 */
	public static ArrayList<PlayListItem> getArtistPlaylist(Session user) {
		ArrayList<PlayListItem> playlistList = new ArrayList<PlayListItem>();
		try {
			String destUrl = "http://" + user.getServerHost()
					+ "/MSV2/api/get_list_api.php";
			destUrl = destUrl + "?sid=" + user.getSid()
					+ "&type=audio&mode=artist" + "&from="
					+ "gphone";
			String response = ListController.getRequest(destUrl, user);

			if (response != null) {
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();

				DocumentBuilder builder = factory.newDocumentBuilder();
				InputSource inStream = new InputSource();
				inStream.setCharacterStream(new StringReader(response));
				Document doc = builder.parse(inStream);
				NodeList nodeLst = doc.getElementsByTagName("data");

				String playlistID = "";
				String playlistName = "";
				if (nodeLst.getLength() > 0) {
					for (int s = 0; s < nodeLst.getLength(); s++) {
						if (nodeLst.item(s).getNodeType() == Node.ELEMENT_NODE) {
							NodeList nodeBValueList = (nodeLst.item(s))
									.getChildNodes();
							playlistName = XMLParsingUtil.getNodeValuebyName(nodeBValueList,
									"artist");
							playlistList.add(new PlayListItem(playlistID,
									playlistName));
						}
					}
					return playlistList;
				}
			}
		} catch (ParserConfigurationException e) {
			DebugLog.log(e);
			return null;
		} catch (SAXException e) {
			DebugLog.log(e);
			return null;
		} catch (IOException e) {
			DebugLog.log(e);
			return null;
		} catch (Exception e) {
			DebugLog.log(e);
			return null;
		}
		return null;
	}

	/**
	 * Lists every song with mode=title. It differs from getPlaylistItems in that the time field is
	 * never read and stays empty for every item.
	 */
	public static ArrayList<FileItem> getSongPlaylist(Session user) {
		ArrayList<FileItem> audioList = new ArrayList<FileItem>();
		try {
			String destUrl = "http://" + user.getServerHost()
					+ "/MSV2/api/get_list_api.php";
			destUrl = destUrl + "?sid=" + user.getSid()
					+ "&type=audio&mode=title" + "&from="					
					+ "gphone";
			
			// the query string carries the session id, so only the address part is printed
			System.out.println("destUrl:\n" + destUrl.substring(0, destUrl.indexOf("?")));
			String response = ListController.getRequest(destUrl, user);
			System.out.println("response:\n" + response);

			if (response != null) {
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();

				DocumentBuilder builder = factory.newDocumentBuilder();
				InputSource inStream = new InputSource();
				inStream.setCharacterStream(new StringReader(response));
				Document doc = builder.parse(inStream);
				NodeList nodeLst = doc.getElementsByTagName("data");

				String did = "";
				String name = "";
				String originalPath = "";
				String path = "";
				String time = "";
				String audioPlayTime = "";
				String album = "";
				String artist = "";
				String title = "";
				String trackNumber = "";
				if (nodeLst.getLength() > 0) {
					for (int s = 0; s < nodeLst.getLength(); s++) {
						if (nodeLst.item(s).getNodeType() == Node.ELEMENT_NODE) {
							NodeList nodeBValueList = (nodeLst.item(s))
									.getChildNodes();
							did = XMLParsingUtil.getNodeValuebyName(nodeBValueList, "did");
							name = XMLParsingUtil.getNodeValuebyName(nodeBValueList, "name");
							originalPath = XMLParsingUtil.getNodeValuebyName(nodeBValueList,
									"path");
							// path becomes a download URL built from the host, the sid and the
							// encoded server path. originalPath keeps the raw server path, which
							// addCurrentlyPlayedList compares and sends back.
							path = "http://" + user.getServerHost()
									+ "/MSV2/api/get_file_api.php?sid="
									+ user.getSid() + "&f=" + URLEncoder.encode(originalPath, "UTF-8")
									+ "&from="
									+ "gphone";
							audioPlayTime = XMLParsingUtil.getNodeValuebyName(nodeBValueList, "audio_playtime");
							album = XMLParsingUtil.getNodeValuebyName(nodeBValueList, "album");
							artist = XMLParsingUtil.getNodeValuebyName(nodeBValueList, "artist");
							title = XMLParsingUtil.getNodeValuebyName(nodeBValueList, "title");
							trackNumber = XMLParsingUtil.getNodeValuebyName(nodeBValueList, "track_number");
							audioList.add(new FileItem(did, name, path,
									originalPath, time, audioPlayTime, album, artist, title, trackNumber));
						}
					}
					return audioList;
				}

			}
		} catch (ParserConfigurationException e) {
			DebugLog.log(e);
			return null;
		} catch (SAXException e) {
			DebugLog.log(e);
			return null;
		} catch (IOException e) {
			DebugLog.log(e);
			return null;
		} catch (Exception e) {
			DebugLog.log(e);
			return null;
		}
		return null;

	}

	/**
	 * The playlist id goes into the query unencoded, unlike album and artist names, which their
	 * callers encode first.
	 */
	public static ArrayList<FileItem> getAllPlaylistItems(Session user, String playListID) {
		return getPlaylistItems(user, playListID, PLAYLIST_ITEM_MODE_ALL);
	}

	/**
	 * The album name is URL-encoded here because getPlaylistItems appends its key as given; an
	 * encoding failure is logged and gives null.
	 */
	public static ArrayList<FileItem> getAlbumPlaylistItems(Session user, String album) {
		ArrayList<FileItem> audioList = null;
		try {
			audioList = getPlaylistItems(user, URLEncoder.encode(album, "UTF-8"), 
					PLAYLIST_ITEM_MODE_ALBUM);
		} catch (UnsupportedEncodingException e) {
			DebugLog.log(e);
			return null;
		}
		return audioList;
	}
	
	/**
	 * The artist name is encoded for the same reason as the album name in getAlbumPlaylistItems,
	 * with null on an encoding failure.
	 */
	public static ArrayList<FileItem> getArtistPlaylistItems(Session user, String artist) {
		ArrayList<FileItem> audioList = null;
		try {
			audioList = getPlaylistItems(user, URLEncoder.encode(artist, "UTF-8"), 
					PLAYLIST_ITEM_MODE_ARTIST);
		} catch (UnsupportedEncodingException e) {
			DebugLog.log(e);
			return null;
		}
		return audioList;
	}

	/**
	 * Shared fetch for the songs of one playlist, album or artist. mode must be one of the
	 * prefixes above and playListID must already be safe to put in a URL. It returns a list only
	 * when the reply has at least one data element and null otherwise; parse, network and other
	 * exceptions are logged and also give null.
	 */
	public static ArrayList<FileItem> getPlaylistItems(Session user, String playListID, String mode) {

		ArrayList<FileItem> audioList = new ArrayList<FileItem>();
		try {
			String destUrl = "http://" + user.getServerHost()
					+ "/MSV2/api/get_list_api.php";
			destUrl = destUrl + "?sid=" + user.getSid()
					+ "&type=audio&mode=" + mode + playListID + "&from="
					+ "gphone";

			// the query string carries the session id, so only the address part is printed
			System.out.println("destUrl:" + destUrl.substring(0, destUrl.indexOf("?")));
			
			String response = ListController.getRequest(destUrl, user);

			if (response != null) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				InputSource inStream = new InputSource();
				inStream.setCharacterStream(new StringReader(response));
				Document doc = builder.parse(inStream);
				NodeList nodeLst = doc.getElementsByTagName("data");
				
				if (nodeLst.getLength() > 0) {
					
					String did = "";
					String name = "";
					String originalPath = "";
					String path = "";
					String time = "";
					String audioPlayTime = "";
					String album = "";
					String artist = "";
					String title = "";
					String trackNumber = "";
					
					for (int s = 0; s < nodeLst.getLength(); s++) {
						if (nodeLst.item(s).getNodeType() == Node.ELEMENT_NODE) {
							NodeList nodeBValueList = (nodeLst.item(s)).getChildNodes();
							did = XMLParsingUtil.getNodeValuebyName(nodeBValueList, "did");
							name = XMLParsingUtil.getNodeValuebyName(nodeBValueList, "name");
							originalPath = XMLParsingUtil.getNodeValuebyName(nodeBValueList, "path");
							path = "http://" + user.getServerHost() + "/MSV2/api/get_file_api.php?sid="
									+ user.getSid() + "&f=" + URLEncoder.encode(originalPath, "UTF-8") + "&from="
									+ "gphone";
							// mtime is stored as the item's time exactly as received, with no
							// reformatting, unlike local items, which are formatted as dates.
							time = XMLParsingUtil.getNodeValuebyName(nodeBValueList, "mtime");
							audioPlayTime = XMLParsingUtil.getNodeValuebyName(nodeBValueList, "audio_playtime");
							album = XMLParsingUtil.getNodeValuebyName(nodeBValueList, "album");
							artist = XMLParsingUtil.getNodeValuebyName(nodeBValueList, "artist");
							title = XMLParsingUtil.getNodeValuebyName(nodeBValueList, "title");
							trackNumber = XMLParsingUtil.getNodeValuebyName(nodeBValueList, "track_number");
							audioList.add(new FileItem(did, name, path,
									originalPath, time, audioPlayTime, album, artist, title, trackNumber));
						}
					}
					System.out.println("audio list size:" + audioList.size());
					return audioList;
				}
			}
		} catch (ParserConfigurationException e) {
			DebugLog.log(e);
			return null;
		} catch (SAXException e) {
			DebugLog.log(e);
			return null;
		} catch (IOException e) {
			DebugLog.log(e);
			return null;
		} catch (Exception e) {
			DebugLog.log(e);
			return null;
		}
		return null;
	}

}
