<html>
<head><title>NAMP</title></head>
<body>
<h1>NAMP works</h1>
<p><?php echo "PHP " . PHP_VERSION . " on " . $_SERVER['SERVER_SOFTWARE']; ?></p>
</body>
</html>
